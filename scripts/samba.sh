#!/usr/bin/env bash
# The SMB peer for runs and tests: Debian's Samba on 127.0.0.1:445 (as root), with this project's
# config, serving the shares C$ D$ E$ F$ (the default disks' names) and diski from folders under
# target/samba/shares, for the user "phone" with the password below.
#   scripts/samba.sh start   starts it (unless 127.0.0.1:445 already answers); prints "started" or "running"
#   scripts/samba.sh stop    stops the smbd that start started
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=$(pwd)/target/samba
USER_NAME=phone
PASSWORD=diski-phone
SHARES=("C\$" "D\$" "E\$" "F\$" diski)
PORT=445
PID_FILE=$DIR/smbd.started
. scripts/peer.sh

case "${1:-}" in
start)
    if answers; then echo running; exit 0; fi
    command -v smbd >/dev/null || { echo "samba is needed: apt-get install samba" >&2; exit 1; }
    mkdir -p "$DIR"/{private,lock,state,cache,pid,log,ncalrpc}
    {
        cat <<CONF
[global]
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = SMB2_02
    map to guest = never
    passdb backend = tdbsam:$DIR/private/passdb.tdb
    private dir = $DIR/private
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    pid directory = $DIR/pid
    ncalrpc dir = $DIR/ncalrpc
    log file = $DIR/log/smbd.log
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes
CONF
        for share in "${SHARES[@]}"; do
            mkdir -p "$DIR/shares/$share"
            printf '[%s]\n    path = %s\n    read only = no\n    valid users = %s\n    force user = root\n' \
                "$share" "$DIR/shares/$share" "$USER_NAME"
        done
    } > "$DIR/smb.conf"
    id "$USER_NAME" >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin "$USER_NAME"
    printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$DIR/smb.conf" -s -a "$USER_NAME" >/dev/null
    # in a session of its own: when it stops, smbd signals its whole process group
    setsid smbd --foreground --no-process-group --configfile="$DIR/smb.conf" >> "$DIR/log/console.log" 2>&1 < /dev/null &
    started smbd "$DIR/log"
    ;;
stop) stop_started ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
