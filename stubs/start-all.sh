#!/usr/bin/env bash
# Starts on this machine what the program and its tests need: MariaDB (database alvevio, user
# alvevio, with the schema) and each stand-in under stubs/ (every stubs/*/start.sh). Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mysqld >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe >/dev/null 2>&1 &)
	for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS alvevio;
CREATE USER IF NOT EXISTS 'alvevio'@'localhost' IDENTIFIED BY 'alvevio';
CREATE USER IF NOT EXISTS 'alvevio'@'127.0.0.1' IDENTIFIED BY 'alvevio';
GRANT ALL ON *.* TO 'alvevio'@'localhost';
GRANT ALL ON *.* TO 'alvevio'@'127.0.0.1';
SQL
# As tabelas já prontas para os testes (o programa migra o banco sozinho ao iniciar)
mysql alvevio < Programs/db/migration/V1.1__Criar_Tabelas.sql
for s in stubs/*/start.sh; do
	[ -e "$s" ] && bash "$s"
done
echo "start-all: pronto"
