#!/usr/bin/env bash
# Stand-in do servidor SFTP do parceiro (KeduSftp): o openssh-server do Debian em 127.0.0.1:2222,
# usuário kedu / senha kedu123 (sftp.* no alvevio.properties), pasta remota /home/kedu/remoto.
# Seguro para rodar de novo.
set -euo pipefail
if [ ! -x /usr/sbin/sshd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi
id kedu >/dev/null 2>&1 || useradd -m -s /bin/bash kedu
echo 'kedu:kedu123' | chpasswd
install -d -o kedu -g kedu /home/kedu/remoto
if ! (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null; then
	ssh-keygen -A >/dev/null
	mkdir -p /run/sshd
	setsid nohup /usr/sbin/sshd -D -p 2222 -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes \
		-o PidFile=/run/sshd-kedu.pid >/tmp/sftp.log 2>&1 &
	for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null && break; sleep 1; done
fi
echo "sftp: pronto (127.0.0.1:2222)"
