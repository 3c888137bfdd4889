#!/usr/bin/env bash
# Não é um stand-in: instala o LibreOffice real do Debian (soffice), que o LibrePdf chama para
# converter ODT em PDF (comandos librepdf e prisavio). Nada fica rodando. Pode ser executado de novo.
set -euo pipefail
if ! command -v soffice >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends libreoffice-writer-nogui >/dev/null
fi
