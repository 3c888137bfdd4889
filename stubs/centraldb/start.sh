#!/usr/bin/env bash
# Stand-in do banco central (ConexaoMySQLComputex: jdbc:mysql://db.example:3306/app_db, db_user / CHANGE_ME):
# o banco app_db no MariaDB desta máquina, com o nome db.example apontado para 127.0.0.1 e as tabelas
# de schema.sql (kedudados, edupaylog). Seguro para rodar de novo.
set -euo pipefail
cd "$(dirname "$0")"
grep -q 'db\.example' /etc/hosts || echo '127.0.0.1 db.example' >> /etc/hosts
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS app_db;
CREATE USER IF NOT EXISTS 'db_user'@'localhost' IDENTIFIED BY 'CHANGE_ME';
CREATE USER IF NOT EXISTS 'db_user'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL ON app_db.* TO 'db_user'@'localhost';
GRANT ALL ON app_db.* TO 'db_user'@'127.0.0.1';
SQL
mysql app_db < schema.sql
echo "centraldb: pronto (db.example:3306/app_db)"
