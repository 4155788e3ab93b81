#!/usr/bin/env bash
# Starts, on 127.0.0.1, every service dove talks to, installing what is missing; idempotent (a service
# that already answers is left alone), no systemd needed:
#   MariaDB 3306 (database and user dove, the schema), Redis Cluster 7000 (one node holding all slots),
#   Elasticsearch 2.4.6 with elasticsearch-sql on 9200/9300 (stubs/EsNode.java, in its own JVM),
#   and the stand-ins of stubs/StandIns.java: CAS 8081, config console 8082, file server 8083.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${DOVE_RUN_DIR:-/tmp/dove-services}
mkdir -p "$RUN/redis"

command -v redis-server >/dev/null && command -v mariadbd >/dev/null || {
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server >/dev/null; }

redis-cli -p 7000 ping >/dev/null 2>&1 || redis-server --port 7000 --bind 127.0.0.1 --daemonize yes \
  --cluster-enabled yes --cluster-config-file "$RUN/redis/nodes.conf" --cluster-announce-ip 127.0.0.1 \
  --dir "$RUN/redis" --save '' --appendonly no --pidfile "$RUN/redis/redis.pid" --logfile "$RUN/redis/redis.log"
timeout 30 sh -c 'until redis-cli -p 7000 ping 2>/dev/null | grep -q PONG; do sleep 0.2; done'
redis-cli -p 7000 cluster info | grep -q '^cluster_slots_assigned:16384' || redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
timeout 30 sh -c 'until redis-cli -p 7000 cluster info | grep -q "^cluster_state:ok"; do sleep 0.2; done'

mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
timeout 60 sh -c 'until mariadb-admin ping >/dev/null 2>&1; do sleep 0.5; done'
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS dove;
  CREATE USER IF NOT EXISTS 'dove'@'localhost' IDENTIFIED BY 'dove'; GRANT ALL ON dove.* TO 'dove'@'localhost';
  CREATE USER IF NOT EXISTS 'dove'@'127.0.0.1' IDENTIFIED BY 'dove'; GRANT ALL ON dove.* TO 'dove'@'127.0.0.1';
  SET GLOBAL log_bin_trust_function_creators=1;"
mariadb -uroot dove < src/main/resources/schema.sql

answers() { curl -s -o /dev/null --max-time 2 "$1"; }
if ! answers http://127.0.0.1:8082/; then
  setsid nohup java -Xmx64m stubs/StandIns.java stubs > "$RUN/standins.log" 2>&1 &
fi
if ! answers http://127.0.0.1:9200/; then
  [ -s target/es.cp ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/es.cp >/dev/null
  setsid nohup java -Xmx256m -cp "$(cat target/es.cp)" stubs/EsNode.java "$RUN/es" > "$RUN/es.log" 2>&1 &
fi
timeout 60 sh -c 'until curl -s -o /dev/null --max-time 2 http://127.0.0.1:8082/; do sleep 0.5; done'
timeout 120 sh -c 'until curl -s --max-time 2 http://127.0.0.1:9200/_cluster/health | grep -q "\"status\":\"\(yellow\|green\)\""; do sleep 1; done'
echo "services: mariadb $(mariadb -h127.0.0.1 -udove -pdove dove -Nse 'select version()'), redis $(redis-cli -p 7000 cluster info | grep -o 'cluster_state:ok'), elasticsearch and stand-ins up (logs in $RUN)"
