#!/usr/bin/env bash
# Starts a throwaway Samba server on 127.0.0.1:$2 sharing $1/share as "screens", for user root
# with password $3 (Debian's samba package). Prints nothing; stop it with: kill $(cat $1/run/smbd.pid)
set -euo pipefail
D=$1; PORT=$2; PASS=$3
mkdir -p "$D"/{share,run,lock,state,cache,private,ncalrpc}
cat > "$D/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $PORT
  disable netbios = yes
  pid directory = $D/run
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  private dir = $D/private
  ncalrpc dir = $D/ncalrpc
  log file = $D/smbd.log
  passdb backend = tdbsam:$D/private/passdb.tdb
  load printers = no
  printcap name = /dev/null
[screens]
  path = $D/share
  read only = no
  valid users = root
CONF
printf '%s\n%s\n' "$PASS" "$PASS" | smbpasswd -c "$D/smb.conf" -s -a root >/dev/null
smbd -D -s "$D/smb.conf"
for _ in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start" >&2; cat "$D/smbd.log" >&2; exit 1
