#!/usr/bin/env bash
# Installs (openssh-server, less) and starts OpenSSH on this machine's loopback for the remote jobs
# and their tests: 127.0.0.1 port 22 with password login for one test account, with the old
# algorithms j2ssh 0.2.9 speaks.
# The account comes from SSH_TEST_USER and SSH_TEST_PASSWORD, the same settings the tests read.
set -e
user=${SSH_TEST_USER:-gplinktest}
password=${SSH_TEST_PASSWORD:-gplinktest}
if ! command -v /usr/sbin/sshd >/dev/null || ! command -v less >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y openssh-server less
fi
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$password" | chpasswd
mkdir -p /run/sshd
[ -f /etc/ssh/ssh_host_rsa_key ] || ssh-keygen -q -t rsa -N '' -f /etc/ssh/ssh_host_rsa_key
cat > /etc/ssh/sshd_gplink_config <<CONF
ListenAddress 127.0.0.1:22
HostKey /etc/ssh/ssh_host_rsa_key
UsePAM yes
PasswordAuthentication yes
KbdInteractiveAuthentication no
KexAlgorithms +diffie-hellman-group1-sha1
HostKeyAlgorithms +ssh-rsa
Ciphers +aes128-cbc,3des-cbc
MACs +hmac-sha1
Subsystem sftp internal-sftp
CONF
pkill -f sshd_gplink_config || true
sleep 1
/usr/sbin/sshd -f /etc/ssh/sshd_gplink_config
echo "SSH host started on 127.0.0.1:22 for $user"
