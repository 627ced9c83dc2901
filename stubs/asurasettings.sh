#!/bin/sh
# Stand-in for the device's settings app behind JAPower: it makes the pipe that JAPower writes
# to, reads each request (char 1 or 0, then ',') and prints what it understood, until stopped.
# It does not shut down or reboot anything.
pipe=/data/data/com.StarMicronics.AsuraSettings/asurasettingspipe
mkdir -p "$(dirname "$pipe")"
[ -p "$pipe" ] || mkfifo "$pipe"
while true; do
	set -- $(od -An -tu1 < "$pipe")
	while [ $# -ge 2 ]; do
		case "$1,$2" in
		1,44) echo shutdown ;;
		0,44) echo reboot ;;
		esac
		shift 2
	done
done
