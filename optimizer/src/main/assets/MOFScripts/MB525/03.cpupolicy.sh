#!/system/bin/sh
# Boot menu overclock (3 operating points): the app fills in the values.
# SCALING: 0 conservative, 1 interactive, 2 ondemand; SCMIN/SCMAX: operating point 1..3.
CLK1=<CPU_CLK1_VALUE>
CLK2=<CPU_CLK2_VALUE>
CLK3=<CPU_MAXCLK_VALUE>
VSEL1=<CPU_VSEL1_VALUE>
VSEL2=<CPU_VSEL2_VALUE>
VSEL3=<CPU_MAXVSEL_VALUE>
SCALING=<SCALING_VALUE>
SCMIN=<CPU_SCMIN_VALUE>
SCMAX=<CPU_SCMAX_VALUE>
echo "1 ${CLK1}000000 $VSEL1" > /proc/overclock/mpu_opps
echo "2 ${CLK2}000000 $VSEL2" > /proc/overclock/mpu_opps
echo "3 ${CLK3}000000 $VSEL3" > /proc/overclock/mpu_opps
echo ${CLK3}000 > /proc/overclock/max_rate
case $SCALING in
	0) GOV=conservative ;;
	1) GOV=interactive ;;
	*) GOV=ondemand ;;
esac
echo $GOV > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor
eval MINCLK=\$CLK$SCMIN
eval MAXCLK=\$CLK$SCMAX
echo ${MINCLK}000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq
echo ${MAXCLK}000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq
