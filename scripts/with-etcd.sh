#!/usr/bin/env bash
# Starts a throwaway etcd (Debian's etcd-server) on loopback in a temporary data folder, exports
# BM_BOOTSTRAP_ETCD_ENDPOINTS, runs the command it is given under a JDK of 21 or newer, then stops
# that etcd and removes the folder. Exits with the command's status.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=${ETCD_TEST_PORT:-23790}
data=$(mktemp -d)
etcd --name registry-test --data-dir "$data" \
	--listen-client-urls "http://127.0.0.1:$port" --advertise-client-urls "http://127.0.0.1:$port" \
	--listen-peer-urls "http://127.0.0.1:$((port + 1))" --initial-advertise-peer-urls "http://127.0.0.1:$((port + 1))" \
	--initial-cluster "registry-test=http://127.0.0.1:$((port + 1))" >"$data.log" 2>&1 &
etcd_pid=$!
trap 'kill "$etcd_pid" 2>/dev/null; wait "$etcd_pid" 2>/dev/null || true; rm -rf "$data" "$data.log"' EXIT
for _ in $(seq 1 50); do
	curl -sf "http://127.0.0.1:$port/health" >/dev/null 2>&1 && break
	kill -0 "$etcd_pid" 2>/dev/null || { cat "$data.log" >&2; exit 1; }
	sleep 0.2
done
curl -sf "http://127.0.0.1:$port/health" >/dev/null || { echo "with-etcd.sh: etcd did not answer" >&2; exit 1; }
export BM_BOOTSTRAP_ETCD_ENDPOINTS="127.0.0.1:$port"
status=0
bash "$here/jdk.sh" "$@" || status=$?
exit "$status"
