#!/usr/bin/env bash
# The SSH peer for runs and tests: Debian's OpenSSH server on 127.0.0.1:2222 (as root), with this
# project's config and host key under target/sshd, for the password user below.
#   scripts/sshd.sh start   starts it (unless 127.0.0.1:2222 already answers); prints "started" or "running"
#   scripts/sshd.sh stop    stops the sshd that start started
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=$(pwd)/target/sshd
PORT=2222
USER_NAME=diski
PASSWORD=diski-ssh
PID_FILE=$DIR/sshd.started
. scripts/peer.sh

case "${1:-}" in
start)
    if answers; then echo running; exit 0; fi
    [ -x /usr/sbin/sshd ] || { echo "openssh-server is needed: apt-get install openssh-server" >&2; exit 1; }
    mkdir -p "$DIR" /run/sshd
    [ -f "$DIR/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/host_key"
    cat > "$DIR/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port $PORT
HostKey $DIR/host_key
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication no
UsePAM no
PermitRootLogin no
AllowUsers $USER_NAME
CONF
    id "$USER_NAME" >/dev/null 2>&1 || useradd --create-home --shell /bin/bash "$USER_NAME"
    echo "$USER_NAME:$PASSWORD" | chpasswd
    setsid /usr/sbin/sshd -D -f "$DIR/sshd_config" -E "$DIR/sshd.log" > /dev/null 2>&1 < /dev/null &
    started sshd "$DIR/sshd.log"
    ;;
stop) stop_started ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
