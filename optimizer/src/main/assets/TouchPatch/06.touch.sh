#!/system/bin/sh
# Multi-touch patch: loads the touch module at boot; the app appends the touch point count.
/system/xbin/busybox rmmod touchlc-roi
/system/xbin/busybox insmod /system/lib/modules/touchlc.ko
