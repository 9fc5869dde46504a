#!/system/bin/sh
# APP2SD: at boot, loads the ext modules, mounts the SD card's second partition on /sd-ext
# and keeps /data/app there.
for M in jbd jbd2 ext2 ext3 ext4; do
	[ -f /system/lib/modules/$M.ko ] && insmod /system/lib/modules/$M.ko
done
mkdir -p /sd-ext
mount -t ext4 /dev/block/mmcblk0p2 /sd-ext || mount -t ext3 /dev/block/mmcblk0p2 /sd-ext || mount -t ext2 /dev/block/mmcblk0p2 /sd-ext
if [ -d /sd-ext ] && mountpoint -q /sd-ext; then
	mkdir -p /sd-ext/app
	mount -o bind /sd-ext/app /data/app
fi
