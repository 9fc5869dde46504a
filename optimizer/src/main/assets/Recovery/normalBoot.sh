#!/sbin/sh
# Clears the recovery flags so the next start is a normal boot, then reboots.
rm -f /data/.recovery_mode
echo 0 > /system/persistent/recovery_mode
sync
reboot
