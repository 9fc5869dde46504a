#!/system/bin/sh
# DSI patch: loads symsearch and the dsifix module at boot.
/system/xbin/busybox insmod /system/lib/modules/symsearch.ko
/system/xbin/busybox insmod /system/lib/modules/dsifix.ko
