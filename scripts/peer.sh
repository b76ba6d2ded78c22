# Shared by scripts/samba.sh and scripts/sshd.sh, which source it after setting PORT and PID_FILE:
# whether 127.0.0.1:$PORT answers, and the common ends of their start and stop.
answers() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }

# started <name> <log>: right after the server was put in the background, records its pid and
# waits until the port answers.
started() {
    echo $! > "$PID_FILE"
    for _ in $(seq 1 50); do answers && { echo started; exit 0; }; sleep 0.2; done
    echo "$1 did not answer on 127.0.0.1:$PORT; see $2" >&2; exit 1
}

# Stops the server that start started, if any.
stop_started() {
    if [ -f "$PID_FILE" ]; then
        kill "$(cat "$PID_FILE")" 2>/dev/null || true
        rm -f "$PID_FILE"
    fi
}
