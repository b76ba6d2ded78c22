#!/usr/bin/env bash
# xterm.js and its fit add-on from the npm registry, for the terminal's page: copied into the folder
# given (the assets' xterm/, beside term.html). Kept in target/npm between builds; not committed.
set -euo pipefail
cd "$(dirname "$0")/.."
NPM=target/npm
if [ ! -f "$NPM/node_modules/@xterm/addon-fit/lib/addon-fit.js" ]; then
    command -v npm >/dev/null || { echo "npm is needed for xterm.js" >&2; exit 1; }
    npm install --silent --no-save --no-audit --no-fund --prefix "$NPM" @xterm/xterm@5.5.0 @xterm/addon-fit@0.10.0 >&2
fi
mkdir -p "$1"
cp "$NPM/node_modules/@xterm/xterm/lib/xterm.js" "$NPM/node_modules/@xterm/xterm/css/xterm.css" \
   "$NPM/node_modules/@xterm/addon-fit/lib/addon-fit.js" "$1/"
