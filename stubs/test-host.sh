#!/usr/bin/env bash
# The project's own test host for the company-server stand-in: a network namespace joined to this
# machine by a veth pair on a private range, running stubs/company_server.py with the data file
# PML_COMPANY_DATA (default stubs/company.json). Runs the command given with PML_SERVER set to the
# stand-in's base URL, then removes the namespace. Needs root and iproute2.
set -euo pipefail
cd "$(dirname "$0")/.."
net=${PML_TEST_NET:-10.213.77} ns=pml-company port=8080
data=${PML_COMPANY_DATA:-stubs/company.json}
pid=
cleanup() {
  [ -n "$pid" ] && kill "$pid" 2>/dev/null || true
  ip netns del $ns 2>/dev/null || true
  ip link del pml-host 2>/dev/null || true
}
cleanup
trap cleanup EXIT
ip netns add $ns
ip link add pml-host type veth peer name pml-server
ip link set pml-server netns $ns
ip addr add $net.1/30 dev pml-host
ip link set pml-host up
ip -n $ns addr add $net.2/30 dev pml-server
ip -n $ns link set pml-server up
ip -n $ns link set lo up
ip netns exec $ns python3 stubs/company_server.py $net.2 $port "$data" &
pid=$!
for _ in $(seq 100); do (exec 3<>/dev/tcp/$net.2/$port) 2>/dev/null && break; sleep 0.1; done
PML_SERVER=http://$net.2:$port "$@"
