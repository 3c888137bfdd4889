#!/usr/bin/env python3
"""Stand-in (substituto) do servidor central que comanda o programa pelo WebSocket
(monitmen.socket_interno / socket_externo, aos quais o WebSocketClient junta "alvevioNNN").

Aceita as conexoes WebSocket (handshake e quadros de texto da RFC 6455, escritos a mao),
imprime o que cada cliente manda (o "ola", os pings, as respostas) e envia a todos os
clientes os comandos que recebe pela porta de controle HTTP, so em loopback:
  GET /enviar?codigo=7&comando=3x4&mensagem=/caminho/foto.jpg
      -> manda {"codigo":7,"comando":"3x4","mensagem":"/caminho/foto.jpg"}
  GET /recebidas -> o que os clientes mandaram ("conectado: <caminho>" e cada mensagem), uma por linha
Uso: python3 central.py [porta_ws=8770] [porta_controle=8771]
"""
import base64, hashlib, json, socketserver, struct, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
clientes, recebidas, trava = [], [], threading.Lock()


class Cliente(socketserver.StreamRequestHandler):
	def handle(self):
		linha, chave = self.rfile.readline().decode(), None
		while True:
			h = self.rfile.readline().decode().strip()
			if not h:
				break
			nome, _, valor = h.partition(":")
			if nome.strip().lower() == "sec-websocket-key":
				chave = valor.strip()
		aceite = base64.b64encode(hashlib.sha1((chave + GUID).encode()).digest()).decode()
		self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				"Sec-WebSocket-Accept: %s\r\n\r\n" % aceite).encode())
		self.trava = threading.Lock()
		self.guardar("conectado: " + linha.split(" ")[1])
		with trava:
			clientes.append(self)
		try:
			texto = b""
			while True:
				fim, op, dados = self.ler_quadro()
				if op == 8:
					self.enviar(b"", 8)
				if op in (None, 8):
					break
				if op == 9:
					self.enviar(dados, 10)
				elif op in (0, 1):
					texto += dados
					if fim:
						self.guardar(texto.decode())
						texto = b""
		finally:
			with trava:
				clientes.remove(self)
			print("desconectado", flush=True)

	def guardar(self, msg):
		print(msg, flush=True)
		with trava:
			recebidas.append(msg)

	def ler_quadro(self):
		cab = self.rfile.read(2)
		if len(cab) < 2:
			return None, None, None
		fim, op, tam = cab[0] >> 7, cab[0] & 15, cab[1] & 127
		if tam == 126:
			tam = struct.unpack(">H", self.rfile.read(2))[0]
		elif tam == 127:
			tam = struct.unpack(">Q", self.rfile.read(8))[0]
		mascara = self.rfile.read(4) if cab[1] & 128 else b"\0\0\0\0"
		dados = bytes(b ^ mascara[i % 4] for i, b in enumerate(self.rfile.read(tam)))
		return fim, op, dados

	def enviar(self, dados, op=1):
		n = len(dados)
		cab = bytes([128 | op, n]) if n < 126 else (bytes([128 | op, 126]) + struct.pack(">H", n)
				if n < 65536 else bytes([128 | op, 127]) + struct.pack(">Q", n))
		with self.trava:
			self.wfile.write(cab + dados)


class Controle(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlparse(self.path)
		q = {k: v[0] for k, v in parse_qs(url.query).items()}
		if url.path == "/enviar":
			msg = json.dumps({"codigo": int(q.get("codigo", 0)), "comando": q.get("comando", ""),
					"mensagem": q.get("mensagem", "")})
			with trava:
				alvos = list(clientes)
			for c in alvos:
				c.enviar(msg.encode())
			print("enviada a %d cliente(s):" % len(alvos), msg, flush=True)
			corpo = str(len(alvos))
		elif url.path == "/recebidas":
			with trava:
				corpo = "\n".join(recebidas)
		else:
			self.send_error(404)
			return
		self.send_response(200)
		self.send_header("Content-Type", "text/plain; charset=utf-8")
		self.end_headers()
		self.wfile.write(corpo.encode())

	def log_message(self, *a):
		pass


if __name__ == "__main__":
	porta_ws = int(sys.argv[1]) if len(sys.argv) > 1 else 8770
	porta_controle = int(sys.argv[2]) if len(sys.argv) > 2 else 8771
	socketserver.ThreadingTCPServer.allow_reuse_address = True
	socketserver.ThreadingTCPServer.daemon_threads = True
	ws = socketserver.ThreadingTCPServer(("127.0.0.1", porta_ws), Cliente)
	threading.Thread(target=ws.serve_forever, daemon=True).start()
	print("servidor central (substituto) em ws://127.0.0.1:%d/, controle em http://127.0.0.1:%d/"
			% (porta_ws, porta_controle), flush=True)
	ThreadingHTTPServer(("127.0.0.1", porta_controle), Controle).serve_forever()
