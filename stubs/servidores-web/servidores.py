#!/usr/bin/env python3
"""Stand-ins (substitutos) dos servidores HTTP com que o programa fala, num só processo:

1. O sistema web da escola (monitmen.url_local / url_interno / url_externo), em
   http://127.0.0.1:18480 (o que vem antes de /<nome>Controller.php no caminho é livre):
     POST .../emailController.php?action=enviarEmails           responde com o controller, a ação e os parâmetros recebidos
     POST .../pixController.php?action=verificarCobrancas         confere as cobranças Pix
     POST .../agendaController.php?action=enviarNotificacoes&hora=HH:mm
     POST .../pushController.php?action=enviarNotificacao         corpo JSON da nota; responde 200, ou 404
                                                                  quando o token contém "REMOVIDO" (aparelho sumiu)
     POST .../<outro>Controller.php?action=...                    gera um PDF com o pedido e responde
                                                                  ["http://127.0.0.1:18480/pdf/<n>.pdf"]
     GET  /pdf/<n>.pdf                                            o PDF gerado
     GET  /_chamadas                                              os pedidos recebidos, um por linha
2. O servidor de contratos (Urls), na porta 80 (hosts: servidor-contratos.example):
     GET /urls/controller.php?action=getUrlsID&codigo=<n>  ->  [{"url_interno":..,"url_externo":..}]
   lidos de contratos.json (chave: o contrato; "*": qualquer outro, com {codigo} trocado pelo
   contrato pedido). Qualquer outro caminho responde
   200 "ok" (atende a verificação de conexão do Main, hosts: www.google.com.br).
3. A API Actuar (Ediz), em https na porta 443 (hosts: api.actuar.com), com o certificado de
   start.sh: Person/Get, Add, Update, Inactivate, UpdatePhoto e School/EnrollStudent, guardando as
   pessoas em memória (pela externalIntegrationId). Exige o cabeçalho Authorization.
Uso: python3 servidores.py <certificado.pem> <chave.pem>
"""
import base64, json, os, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

BASE = "http://127.0.0.1:18480"
TAREFAS = {"email", "pix", "agenda"}
trava = threading.Lock()
chamadas, pdfs, pessoas = [], {}, {}


def gerar_pdf(texto):
	"""Um PDF de uma página com o texto (objetos e xref escritos à mão)."""
	texto = texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
	conteudo = ("BT /F1 9 Tf 30 800 Td (%s) Tj ET" % texto).encode("latin-1", "replace")
	objetos = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
		b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
		b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
		b"<< /Length %d >>\nstream\n" % len(conteudo) + conteudo + b"\nendstream"]
	pdf, posicoes = bytearray(b"%PDF-1.4\n"), []
	for i, o in enumerate(objetos, 1):
		posicoes.append(len(pdf))
		pdf += b"%d 0 obj\n" % i + o + b"\nendobj\n"
	xref = len(pdf)
	pdf += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objetos) + 1)
	pdf += b"".join(b"%010d 00000 n \n" % p for p in posicoes)
	pdf += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objetos) + 1, xref)
	return bytes(pdf)


class Base(BaseHTTPRequestHandler):
	def responder(self, status, corpo, tipo="application/json"):
		if not isinstance(corpo, bytes):
			corpo = (corpo if isinstance(corpo, str) else json.dumps(corpo)).encode()
		self.send_response(status)
		self.send_header("Content-Type", tipo)
		self.send_header("Content-Length", str(len(corpo)))
		self.send_header("Connection", "close")
		self.end_headers()
		self.wfile.write(corpo)

	def corpo(self):
		return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")

	def log_message(self, fmt, *args):
		sys.stderr.write("%s %s\n" % (type(self).__name__, fmt % args))


class SistemaWeb(Base):
	def do_GET(self):
		if self.path == "/_chamadas":
			with trava:
				return self.responder(200, "".join(c + "\n" for c in chamadas), "text/plain")
		pdf = pdfs.get(self.path)
		if pdf is None:
			return self.responder(404, {"erro": "não encontrado"})
		self.responder(200, pdf, "application/pdf")

	def do_POST(self):
		url, corpo = urlparse(self.path), self.corpo()
		with trava:
			chamadas.append("POST " + self.path + " " + corpo)
		nome = url.path.rsplit("/", 1)[-1]
		if not nome.endswith("Controller.php"):
			return self.responder(404, {"erro": "rota desconhecida"})
		nome, acao = nome[:-len("Controller.php")], parse_qs(url.query).get("action", [""])[0]
		if nome == "push":
			token = json.loads(corpo or "{}").get("token", "")
			if "REMOVIDO" in token:
				return self.responder(404, {"erro": "token não registrado", "token": token})
			return self.responder(200, {"enviado": True, "token": token})
		if nome in TAREFAS:
			return self.responder(200, {"status": "ok", "controller": nome, "action": acao, "parametros": parse_qs(url.query)})
		with trava:
			caminho = "/pdf/%d.pdf" % (len(pdfs) + 1)
			pdfs[caminho] = gerar_pdf("%s %s: %s" % (nome, acao, url.query))
		self.responder(200, json.dumps([BASE + caminho]).replace("/", "\\/"))


class Contratos(Base):
	def do_GET(self):
		url = urlparse(self.path)
		if url.path != "/urls/controller.php":
			return self.responder(200, "ok", "text/plain")
		q = parse_qs(url.query)
		if q.get("action", [""])[0] != "getUrlsID":
			return self.responder(400, {"erro": "ação desconhecida"})
		with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "contratos.json")) as f:
			dados = json.load(f)
		codigo = q.get("codigo", [""])[0]
		registro = dados.get(codigo, dados.get("*"))
		self.responder(200, [{k: v.replace("{codigo}", codigo) for k, v in registro.items()}] if registro else [])


class Actuar(Base):
	def tratar(self):
		if not self.headers.get("Authorization"):
			return self.responder(401, {"message": "Unauthorized"})
		url = urlparse(self.path)
		corpo = self.corpo()
		dados = json.loads(corpo) if corpo else {}
		chave = parse_qs(url.query).get("externalIntegrationId", [None])[0] \
			or dados.get("externalIntegrationId") or dados.get("ExternalIntegrationId")
		rota = (self.command, url.path)
		with trava:
			pessoa = pessoas.get(chave)
			if rota == ("POST", "/Person/Add"):
				if pessoa:
					return self.responder(409, {"message": "Person already exists"})
				pessoas[chave] = dict(dados, active=True, photo=None, schoolClasses=[])
				return self.responder(200, pessoas[chave])
			if rota not in {("GET", "/Person/Get"), ("PUT", "/Person/Update"), ("PUT", "/Person/Inactivate"),
					("PUT", "/Person/UpdatePhoto"), ("POST", "/School/EnrollStudent")}:
				return self.responder(404, {"message": "Route not found"})
			if not pessoa:
				return self.responder(404, {"message": "Person not found"})
			if url.path == "/Person/Update":
				pessoa.update(dados)
			elif url.path == "/Person/Inactivate":
				pessoa["active"] = False
			elif url.path == "/Person/UpdatePhoto":
				base64.b64decode(dados["photo"], validate=True)
				pessoa["photo"] = dados["photo"]
			elif url.path == "/School/EnrollStudent":
				if dados["SchoolClassId"] not in pessoa["schoolClasses"]:
					pessoa["schoolClasses"].append(dados["SchoolClassId"])
			self.responder(200, pessoa)

	do_GET = do_POST = do_PUT = tratar


def servir(porta, classe, contexto=None):
	servidor = ThreadingHTTPServer(("127.0.0.1", porta), classe)
	if contexto:
		servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
	threading.Thread(target=servidor.serve_forever, daemon=True).start()


if __name__ == "__main__":
	tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	tls.load_cert_chain(sys.argv[1], sys.argv[2])
	servir(18480, SistemaWeb)
	servir(80, Contratos)
	servir(443, Actuar, tls)
	threading.Event().wait()
