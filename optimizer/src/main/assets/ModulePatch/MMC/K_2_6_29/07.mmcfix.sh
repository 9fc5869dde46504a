#!/system/bin/sh
# MMC patch: loads symsearch and the mmcfix module at boot.
/system/xbin/busybox insmod /system/lib/modules/symsearch.ko
/system/xbin/busybox insmod /system/lib/modules/mmcfix.ko
