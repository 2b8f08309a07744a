#!/usr/bin/env bash
# Starts BootstrapAgent or BootstrapServer on the stand-in of this folder, as a user starts them:
# builds what is missing, lays out target/run-agent or target/run-server with the stand-in as
# tac-agent.jar / tac-server.jar and the sample properties file, and starts the program there.
# Usage: stubs/start.sh agent|server [--debug] [--config=FILE]
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
case "${1:-}" in
    agent) main=BootstrapAgent; app=tac-agent; props=agent.properties ;;
    server) main=BootstrapServer; app=tac-server; props=tac-server.properties ;;
    *) echo "usage: $0 agent|server [--debug] [--config=FILE]" >&2; exit 2 ;;
esac
run="$root/target/run-$1"
shift
[ -f "$root/target/bootstrap.jar" ] || mvn -B -q -f "$root/pom.xml" -DskipTests package
[ -f "$root/stubs/target/tac-stand-in.jar" ] || mvn -B -q -f "$root/stubs/pom.xml" package
mkdir -p "$run"
[ -f "$run/$app.jar" ] || cp "$root/stubs/target/tac-stand-in.jar" "$run/$app.jar"
[ -f "$run/$props" ] || cp "$root/stubs/$props" "$run/$props"
cd "$run"
exec java -cp "$root/target/bootstrap.jar" "com.syvira.tools.bootstrap.$main" "$@"
