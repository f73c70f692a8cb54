#!/usr/bin/env bash
# The project's test KDC: Debian's MIT Kerberos krb5kdc serving realm EXAMPLE.COM on
# 127.0.0.1:${KDC_PORT:-17088}, with all its state (configs, database, keytabs, log) in <repo>/.kdc/.
# Usage: scripts/kdc.sh start | stop | run CMD [ARGS...]   (run = start, CMD, stop; exits with CMD's status)
set -euo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
D=$ROOT/.kdc
PORT=${KDC_PORT:-17088}
REALM=EXAMPLE.COM
export KRB5_CONFIG=$D/krb5.conf KRB5_KDC_PROFILE=$D/kdc.conf

die() { echo "kdc.sh: $*" >&2; exit 1; }

install_krb5() {
  dpkg -s krb5-kdc krb5-admin-server krb5-user >/dev/null 2>&1 && return
  # Non-interactive: debconf takes defaults; a system KDC started by the package (if any) uses
  # /etc and port 88, and nothing here depends on it.
  apt-get update >&2
  DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc krb5-admin-server krb5-user >&2
}

stop() {
  [ -f "$D/kdc.pid" ] || return 0
  local pid; pid=$(cat "$D/kdc.pid")
  if [ "$(cat "/proc/$pid/comm" 2>/dev/null)" = krb5kdc ]; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; sleep 0.2; fi
  fi
  rm -f "$D/kdc.pid"
}

start() {
  install_krb5
  stop
  rm -rf "$D" && mkdir -p "$D"
  cat >"$D/krb5.conf" <<EOF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
[realms]
    $REALM = {
        kdc = 127.0.0.1:$PORT
    }
[domain_realm]
    localhost = $REALM
EOF
  cat >"$D/kdc.conf" <<EOF
[kdcdefaults]
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT
    kdc_listen = 127.0.0.1:$PORT
    kdc_tcp_listen = 127.0.0.1:$PORT
[realms]
    $REALM = {
        database_name = $D/principal
        key_stash_file = $D/stash
        acl_file = $D/kadm5.acl
        kdc_ports = $PORT
        kdc_tcp_ports = $PORT
        kdc_listen = 127.0.0.1:$PORT
        kdc_tcp_listen = 127.0.0.1:$PORT
    }
[logging]
    kdc = FILE:$D/kdc.log
EOF
  echo "*/admin@$REALM *" >"$D/kadm5.acl"
  {
    kdb5_util create -s -r "$REALM" -P masterpw
    for q in "addprinc -pw alicepw alice" "addprinc -pw bobpw +requires_preauth bob" \
             "addprinc -randkey host/localhost" "ktadd -k $D/host.keytab host/localhost" \
             "ktadd -k $D/alice.keytab -norandkey alice"; do
      kadmin.local -r "$REALM" -q "$q"
    done
  } >"$D/setup.log" 2>&1 || { cat "$D/setup.log" >&2; die "realm setup failed (see $D/setup.log)"; }
  chmod 644 "$D"/*.keytab
  krb5kdc -r "$REALM" -P "$D/kdc.pid" || { tail -n 5 "$D/kdc.log" >&2; die "krb5kdc failed to start"; }
  for _ in $(seq 50); do   # up to ~5 s: wait until the KDC issues a ticket
    if KRB5CCNAME=MEMORY:probe kinit -k -t "$D/host.keytab" "host/localhost@$REALM" 2>/dev/null; then
      echo "KDC for $REALM is up on 127.0.0.1:$PORT (pid $(cat "$D/kdc.pid"), log $D/kdc.log)"
      echo "export KRB5_CONFIG=$D/krb5.conf"
      echo "java flag: -Djava.security.krb5.conf=$D/krb5.conf"
      return 0
    fi
    sleep 0.1
  done
  tail -n 20 "$D/kdc.log" >&2 || true
  stop; die "KDC did not answer on 127.0.0.1:$PORT"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; [ $# -gt 0 ] || die "usage: $0 run CMD [ARGS...]"
       trap stop EXIT; trap 'exit 130' INT; trap 'exit 143' TERM HUP
       start >&2
       # CMD in background + wait, so a signal to this script is handled at once (and passed on).
       "$@" <&0 & child=$!
       trap 'kill -TERM $child 2>/dev/null; exit 130' INT
       trap 'kill -TERM $child 2>/dev/null; exit 143' TERM HUP
       rc=0; wait "$child" || rc=$?; exit "$rc" ;;
  *) die "usage: $0 start | stop | run CMD [ARGS...]" ;;
esac
