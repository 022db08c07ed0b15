#!/usr/bin/env bash
# Installs when missing and starts the servers the plug-in works with: MariaDB, the host's core
# database (database and user), and Apache httpd with mod_status
# and the prefork MPM, the server the plug-in monitors.
set -e
if ! command -v mariadb >/dev/null || ! command -v apache2 >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server apache2
fi

pgrep -x mariadbd >/dev/null || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS enms;
CREATE USER IF NOT EXISTS 'enms'@'localhost' IDENTIFIED BY 'enms';
GRANT ALL ON enms.* TO 'enms'@'localhost';"

# A scoreboard of 256 slots ends on a line of its own, before the closing pre tag.
a2dismod -q mpm_event >/dev/null
a2enmod -q mpm_prefork status >/dev/null
printf '<IfModule mpm_prefork_module>\n    ServerLimit 256\n    MaxRequestWorkers 256\n</IfModule>\n' > /etc/apache2/conf-available/status-workers.conf
a2enconf -q status-workers >/dev/null
if pgrep -x apache2 >/dev/null; then apache2ctl graceful; else apache2ctl start; fi
