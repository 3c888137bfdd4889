-- Tabelas do banco da escola
-- Nas tabelas lidas com SELECT * e comparadas com a linha importada, a ordem das colunas segue a ordem dos campos do arquivo, depois do id

CREATE TABLE IF NOT EXISTS afinidad (
  id INT NOT NULL AUTO_INCREMENT,
  afinidade INT DEFAULT NULL,
  descricao VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_afinidad_afinidade (afinidade)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS agenda (
  id INT NOT NULL AUTO_INCREMENT,
  data DATETIME DEFAULT NULL,
  status INT DEFAULT NULL,
  ordem_envio INT DEFAULT NULL,
  liberada INT DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alunos (
  id INT NOT NULL AUTO_INCREMENT,
  matricula INT DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_alunos_matricula (matricula)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aulaprof (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_professor INT DEFAULT NULL,
  data_da_aula DATE DEFAULT NULL,
  hora_inicial VARCHAR(20) DEFAULT NULL,
  hora_final VARCHAR(20) DEFAULT NULL,
  cod_disciplina INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  grau_serie INT DEFAULT NULL,
  turno VARCHAR(20) DEFAULT NULL,
  turma INT DEFAULT NULL,
  etapa VARCHAR(50) DEFAULT NULL,
  conteudo TEXT DEFAULT NULL,
  agenda TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_aulaprof_chave (cod_professor, data_da_aula, hora_inicial, turno, turma)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS babycare (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  numero INT DEFAULT NULL,
  aluno_style INT DEFAULT NULL,
  afinidade VARCHAR(50) DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  telefone VARCHAR(100) DEFAULT NULL,
  identidade VARCHAR(50) DEFAULT NULL,
  foto MEDIUMTEXT DEFAULT NULL,
  nome_style INT DEFAULT NULL,
  cpf VARCHAR(20) DEFAULT NULL,
  mascara VARCHAR(50) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_babycare_chave (matricula, numero)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS caixa_definicao_qrcode (
  id INT NOT NULL AUTO_INCREMENT,
  codigo_banco INT DEFAULT NULL,
  definicao INT DEFAULT NULL,
  codigo_convenio INT DEFAULT NULL,
  nome_razao_social VARCHAR(255) DEFAULT NULL,
  localidade VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS categsec (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_secao INT DEFAULT NULL,
  cod_categoria INT DEFAULT NULL,
  descricao VARCHAR(255) DEFAULT NULL,
  alterado VARCHAR(50) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_categsec_chave (cod_secao, cod_categoria)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS computex (
  id INT NOT NULL AUTO_INCREMENT,
  numero_contrato INT DEFAULT NULL,
  data_limite DATE DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comunicados (
  id INT NOT NULL AUTO_INCREMENT,
  titulo VARCHAR(255) DEFAULT NULL,
  texto TEXT DEFAULT NULL,
  link INT DEFAULT NULL,
  imagem LONGTEXT DEFAULT NULL,
  id_resprec INT DEFAULT NULL,
  status INT DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS confapps (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  tipo VARCHAR(50) DEFAULT NULL,
  email VARCHAR(255) DEFAULT NULL,
  senha VARCHAR(255) DEFAULT NULL,
  nome VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_confapps_chave (tipo, email),
  KEY idx_confapps_nome (nome)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS confpix (
  id INT NOT NULL AUTO_INCREMENT,
  codigo VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS credalun (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  saldo_credito VARCHAR(30) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_credalun_matricula (matricula)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS credmovs (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  movimento INT DEFAULT NULL,
  data VARCHAR(20) DEFAULT NULL,
  hora VARCHAR(20) DEFAULT NULL,
  tipo VARCHAR(20) DEFAULT NULL,
  saldo_anterior VARCHAR(30) DEFAULT NULL,
  valor VARCHAR(30) DEFAULT NULL,
  saldo_atual VARCHAR(30) DEFAULT NULL,
  mov_estornado INT DEFAULT NULL,
  usuario INT DEFAULT NULL,
  obs TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_credmovs_chave (matricula, movimento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS docobrig (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  codigo_documento INT DEFAULT NULL,
  descricao VARCHAR(255) DEFAULT NULL,
  novato VARCHAR(10) DEFAULT NULL,
  veterano VARCHAR(10) DEFAULT NULL,
  masculino VARCHAR(10) DEFAULT NULL,
  feminino VARCHAR(10) DEFAULT NULL,
  grau_serie_inicial INT DEFAULT NULL,
  grau_serie_final INT DEFAULT NULL,
  idade_inicial INT DEFAULT NULL,
  idade_final INT DEFAULT NULL,
  situacao_anterior VARCHAR(50) DEFAULT NULL,
  impresso_no_comprovante VARCHAR(10) DEFAULT NULL,
  sem_internet INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_docobrig_chave (codigo_escola, ano, codigo_documento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS docsalun (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  codigo_documento INT DEFAULT NULL,
  entregou VARCHAR(10) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_docsalun_chave (matricula, codigo_escola, ano, codigo_documento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ediz (
  id INT NOT NULL AUTO_INCREMENT,
  matricula INT DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  mascara VARCHAR(50) DEFAULT NULL,
  afinidade INT DEFAULT NULL,
  caminho_foto VARCHAR(500) DEFAULT NULL,
  hash_imagem VARCHAR(128) DEFAULT NULL,
  foto_sincronizada_hash VARCHAR(128) DEFAULT NULL,
  sincronizado INT NOT NULL DEFAULT 0,
  data_criacao DATETIME DEFAULT NULL,
  data_sincronizacao DATETIME DEFAULT NULL,
  erro VARCHAR(1000) DEFAULT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_ediz_matricula_mascara (matricula, mascara),
  KEY idx_ediz_mascara (mascara),
  KEY idx_ediz_sincronizado (sincronizado)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ediz_turmas (
  id INT NOT NULL AUTO_INCREMENT,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  grau_serie INT DEFAULT NULL,
  turno VARCHAR(20) DEFAULT NULL,
  turma VARCHAR(20) DEFAULT NULL,
  schoolclassid VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_ediz_turmas_chave (codigo_escola, ano, grau_serie, turno)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS edupay (
  id INT NOT NULL AUTO_INCREMENT,
  id_unico VARCHAR(100) DEFAULT NULL,
  id_edupay INT DEFAULT NULL,
  data_vencimento DATE DEFAULT NULL,
  data_pagamento DATE DEFAULT NULL,
  valor_pago VARCHAR(30) DEFAULT NULL,
  bill_id VARCHAR(100) DEFAULT NULL,
  bill_title VARCHAR(255) DEFAULT NULL,
  student_profile_id VARCHAR(100) DEFAULT NULL,
  student_profile_name VARCHAR(255) DEFAULT NULL,
  student_profile_legacy_id INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_edupay_id_edupay (id_edupay)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS esacesso (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_local VARCHAR(50) DEFAULT NULL,
  data DATE DEFAULT NULL,
  hora VARCHAR(20) DEFAULT NULL,
  entrada_saida VARCHAR(10) DEFAULT NULL,
  matricula INT DEFAULT NULL,
  usuario_faltas INT DEFAULT NULL,
  faltas_lancadas VARCHAR(10) DEFAULT NULL,
  data_faltas DATE DEFAULT NULL,
  afinidade VARCHAR(50) DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  usuario INT DEFAULT NULL,
  aluno_escola INT DEFAULT NULL,
  aluno_ano INT DEFAULT NULL,
  aluno_grauserie INT DEFAULT NULL,
  aluno_turno VARCHAR(20) DEFAULT NULL,
  aluno_turma INT DEFAULT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_esacesso_recnum (recnum),
  KEY idx_esacesso_chave (codigo_local, data, hora, entrada_saida, matricula)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventfin (
  id INT NOT NULL AUTO_INCREMENT,
  matricula INT DEFAULT NULL,
  data_vencimento DATE DEFAULT NULL,
  valor_situacao DECIMAL(12,2) DEFAULT NULL,
  situacao VARCHAR(10) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_eventfin_vencimento (situacao, data_vencimento)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventred (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_reducao INT DEFAULT NULL,
  descricao VARCHAR(255) DEFAULT NULL,
  tipo VARCHAR(20) DEFAULT NULL,
  perde_abatiment VARCHAR(10) DEFAULT NULL,
  reducao_minima VARCHAR(30) DEFAULT NULL,
  reducao_maxima VARCHAR(30) DEFAULT NULL,
  permite_na_pr1 VARCHAR(10) DEFAULT NULL,
  autorizacao VARCHAR(50) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_eventred_codigo_reducao (codigo_reducao)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventtma (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  codigo_evento INT DEFAULT NULL,
  turno VARCHAR(20) DEFAULT NULL,
  turma INT DEFAULT NULL,
  seq INT DEFAULT NULL,
  nota1 VARCHAR(20) DEFAULT NULL,
  nota2 VARCHAR(20) DEFAULT NULL,
  nota3 VARCHAR(20) DEFAULT NULL,
  media VARCHAR(20) DEFAULT NULL,
  faltas INT DEFAULT NULL,
  situacao VARCHAR(50) DEFAULT NULL,
  texto_indice VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_eventtma_chave (matricula, codigo_escola, ano, codigo_evento, turno, turma)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS eventvag (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  codigo_evento INT DEFAULT NULL,
  turno VARCHAR(20) DEFAULT NULL,
  turma VARCHAR(20) DEFAULT NULL,
  capacidade INT DEFAULT NULL,
  matriculados INT DEFAULT NULL,
  vagas INT DEFAULT NULL,
  ultimo_da_turma INT DEFAULT NULL,
  carga_horaria VARCHAR(20) DEFAULT NULL,
  professor_prime VARCHAR(255) DEFAULT NULL,
  usa_agenda_edu INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_eventvag_chave (codigo_escola, ano, codigo_evento, turno, turma)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS imprenda (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  cpf_cnpj_resp VARCHAR(20) DEFAULT NULL,
  razao_social VARCHAR(255) DEFAULT NULL,
  cnpj VARCHAR(20) DEFAULT NULL,
  endereco VARCHAR(255) DEFAULT NULL,
  bairro VARCHAR(100) DEFAULT NULL,
  cidade VARCHAR(100) DEFAULT NULL,
  uf VARCHAR(10) DEFAULT NULL,
  cep VARCHAR(20) DEFAULT NULL,
  telefones_empr VARCHAR(100) DEFAULT NULL,
  lotacao VARCHAR(100) DEFAULT NULL,
  nome_aluno VARCHAR(255) DEFAULT NULL,
  endereco_aluno VARCHAR(255) DEFAULT NULL,
  bairro_aluno VARCHAR(100) DEFAULT NULL,
  cidade_aluno VARCHAR(100) DEFAULT NULL,
  uf_aluno VARCHAR(10) DEFAULT NULL,
  cep_aluno VARCHAR(20) DEFAULT NULL,
  nome_resp VARCHAR(255) DEFAULT NULL,
  telefones VARCHAR(100) DEFAULT NULL,
  janeiro VARCHAR(30) DEFAULT NULL,
  fevereiro VARCHAR(30) DEFAULT NULL,
  marco VARCHAR(30) DEFAULT NULL,
  abril VARCHAR(30) DEFAULT NULL,
  maio VARCHAR(30) DEFAULT NULL,
  junho VARCHAR(30) DEFAULT NULL,
  julho VARCHAR(30) DEFAULT NULL,
  agosto VARCHAR(30) DEFAULT NULL,
  setembro VARCHAR(30) DEFAULT NULL,
  outubro VARCHAR(30) DEFAULT NULL,
  novembro VARCHAR(30) DEFAULT NULL,
  dezembro VARCHAR(30) DEFAULT NULL,
  total VARCHAR(30) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_imprenda_chave (matricula, ano, cpf_cnpj_resp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inscricoes (
  id INT NOT NULL AUTO_INCREMENT,
  inscricao INT DEFAULT NULL,
  controle INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  grau_serieN INT DEFAULT NULL,
  turnoN VARCHAR(20) DEFAULT NULL,
  ano_matricula INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  lib_agend_selec INT DEFAULT NULL,
  senha VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_inscricoes_inscricao (inscricao)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS iss_arquivo (
  id INT NOT NULL AUTO_INCREMENT,
  nome VARCHAR(255) DEFAULT NULL,
  arquivo LONGBLOB DEFAULT NULL,
  status VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_iss_arquivo_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS itemempr (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_emprestimo INT DEFAULT NULL,
  cod_tombo INT DEFAULT NULL,
  data_emprestimo DATE DEFAULT NULL,
  data_limite DATE DEFAULT NULL,
  renovacao INT DEFAULT NULL,
  data_devolucao DATE DEFAULT NULL,
  multa_aplicada VARCHAR(30) DEFAULT NULL,
  status VARCHAR(20) DEFAULT NULL,
  usr_devolucao INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_itemempr_chave (cod_emprestimo, cod_tombo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS livros (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_livro INT DEFAULT NULL,
  cod_secao INT DEFAULT NULL,
  cod_categoria INT DEFAULT NULL,
  isbn VARCHAR(50) DEFAULT NULL,
  issn VARCHAR(50) DEFAULT NULL,
  titulo VARCHAR(500) DEFAULT NULL,
  autor VARCHAR(255) DEFAULT NULL,
  co_autor VARCHAR(255) DEFAULT NULL,
  tipo VARCHAR(50) DEFAULT NULL,
  editora VARCHAR(255) DEFAULT NULL,
  cidade VARCHAR(100) DEFAULT NULL,
  uf VARCHAR(10) DEFAULT NULL,
  ano_da_edicao VARCHAR(20) DEFAULT NULL,
  volume VARCHAR(50) DEFAULT NULL,
  paginas INT DEFAULT NULL,
  status VARCHAR(20) DEFAULT NULL,
  qtd_de_copias INT DEFAULT NULL,
  data_da_compra DATE DEFAULT NULL,
  valor_de_compra VARCHAR(30) DEFAULT NULL,
  anexos TEXT DEFAULT NULL,
  palavras_chave TEXT DEFAULT NULL,
  foto MEDIUMTEXT DEFAULT NULL,
  alterado VARCHAR(50) DEFAULT NULL,
  cutter VARCHAR(50) DEFAULT NULL,
  cdd VARCHAR(50) DEFAULT NULL,
  edicao VARCHAR(50) DEFAULT NULL,
  nota TEXT DEFAULT NULL,
  outros TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_livros_cod_livro (cod_livro)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS masacess (
  id INT NOT NULL AUTO_INCREMENT,
  matricula INT DEFAULT NULL,
  mascara VARCHAR(50) DEFAULT NULL,
  afinidade INT DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  data_validade DATE DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_masacess_matricula (matricula),
  KEY idx_masacess_mascara (mascara)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS matrics (
  id INT NOT NULL AUTO_INCREMENT,
  matricula INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  grau_serie INT DEFAULT NULL,
  turno VARCHAR(20) DEFAULT NULL,
  turma INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_matrics_matricula (matricula)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS monitmen (
  id INT NOT NULL AUTO_INCREMENT,
  pasta_leitura VARCHAR(255) DEFAULT NULL,
  url_interno VARCHAR(255) DEFAULT NULL,
  url_externo VARCHAR(255) DEFAULT NULL,
  url_local VARCHAR(255) DEFAULT NULL,
  socket_interno VARCHAR(255) DEFAULT NULL,
  socket_externo VARCHAR(255) DEFAULT NULL,
  caminho_bitmaps VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nossonum (
  id INT NOT NULL AUTO_INCREMENT,
  codigo_banco INT DEFAULT NULL,
  nosso_numero VARCHAR(30) DEFAULT NULL,
  qrcode_pix TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_nossonum_chave (codigo_banco, nosso_numero)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS notes (
  id INT NOT NULL AUTO_INCREMENT,
  tipo VARCHAR(20) DEFAULT NULL,
  message TEXT DEFAULT NULL,
  token VARCHAR(255) DEFAULT NULL,
  codigo_contrato INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  branco VARCHAR(255) DEFAULT NULL,
  sis_operacional VARCHAR(50) DEFAULT NULL,
  quantidade INT DEFAULT NULL,
  link VARCHAR(500) DEFAULT NULL,
  recado_recnum INT DEFAULT NULL,
  imagem LONGTEXT DEFAULT NULL,
  data_agendamento DATETIME DEFAULT NULL,
  response INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_notes_token (token),
  KEY idx_notes_response (response)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ocoralun (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  cod_ocorrencia INT DEFAULT NULL,
  data DATE DEFAULT NULL,
  hora VARCHAR(20) DEFAULT NULL,
  codigo_usuario INT DEFAULT NULL,
  setor_usuario VARCHAR(50) DEFAULT NULL,
  status VARCHAR(20) DEFAULT NULL,
  data_Inicial DATE DEFAULT NULL,
  hora_Inicial VARCHAR(20) DEFAULT NULL,
  data_Final DATE DEFAULT NULL,
  hora_Final VARCHAR(20) DEFAULT NULL,
  data_Retorno DATE DEFAULT NULL,
  retornou VARCHAR(10) DEFAULT NULL,
  texto TEXT DEFAULT NULL,
  perm_internet VARCHAR(10) DEFAULT NULL,
  perm_outr_Setor VARCHAR(10) DEFAULT NULL,
  codig_professor INT DEFAULT NULL,
  aluno_leu DATE DEFAULT NULL,
  pai_leu DATE DEFAULT NULL,
  mae_leu DATE DEFAULT NULL,
  responsavel_leu DATE DEFAULT NULL,
  cpf_responsavel VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_ocoralun_chave (matricula, cod_ocorrencia, data, hora),
  KEY idx_ocoralun_recnum (recnum)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pergunta (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  numero_assunto INT DEFAULT NULL,
  numero_sub_tit INT DEFAULT NULL,
  numero_pergunta INT DEFAULT NULL,
  texto_pergunta TEXT DEFAULT NULL,
  resposta_texto TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_pergunta_chave (numero_assunto, numero_sub_tit, numero_pergunta)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS portaria (
  id INT NOT NULL AUTO_INCREMENT,
  data DATETIME DEFAULT NULL,
  mascara VARCHAR(50) DEFAULT NULL,
  matricula INT DEFAULT NULL,
  afinidade INT DEFAULT NULL,
  nome VARCHAR(255) DEFAULT NULL,
  id_inner INT DEFAULT NULL,
  tipo_acesso VARCHAR(20) DEFAULT NULL,
  exportado INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_portaria_exportado (exportado)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS precoch2 (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  cod_disciplina INT DEFAULT NULL,
  grau_serie INT DEFAULT NULL,
  vlr_2a_chamada DECIMAL(12,2) DEFAULT NULL,
  vlr_recuperacao DECIMAL(12,2) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_precoch2_chave (codigo_escola, ano, cod_disciplina)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS prefinan (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  codigo_evento INT DEFAULT NULL,
  prestacao INT DEFAULT NULL,
  valor_tabela VARCHAR(30) DEFAULT NULL,
  valor_desconto VARCHAR(30) DEFAULT NULL,
  valor_a_pagar VARCHAR(30) DEFAULT NULL,
  liberado INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_prefinan_chave (ano, matricula, codigo_evento, prestacao)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS prematr (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  ano INT DEFAULT NULL,
  grau_serie INT DEFAULT NULL,
  pode_matricular INT DEFAULT NULL,
  status_boleto VARCHAR(20) DEFAULT NULL,
  data DATE DEFAULT NULL,
  valor VARCHAR(30) DEFAULT NULL,
  ass_bloqueada INT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_prematr_chave (matricula, ano)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS scheduler_config (
  nome VARCHAR(50) NOT NULL,
  ativo TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (nome)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS siafi (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_municipio VARCHAR(20) DEFAULT NULL,
  nome_municipio VARCHAR(100) DEFAULT NULL,
  uf VARCHAR(10) DEFAULT NULL,
  cnpj VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_siafi_chave (uf, nome_municipio)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sincronizar (
  id BIGINT NOT NULL AUTO_INCREMENT,
  tabela VARCHAR(64) DEFAULT NULL,
  chave VARCHAR(255) DEFAULT NULL,
  id_tabela BIGINT DEFAULT NULL,
  operacao VARCHAR(20) DEFAULT NULL,
  sincronizado INT NOT NULL DEFAULT 0,
  updated DATETIME DEFAULT NULL,
  erro TEXT DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_sincronizar_sincronizado (sincronizado)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS termocon (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  codigo_usuario INT DEFAULT NULL,
  data DATE DEFAULT NULL,
  hora VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_termocon_codigo_usuario (codigo_usuario)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tokens (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  matricula INT DEFAULT NULL,
  token VARCHAR(255) DEFAULT NULL,
  token_ativo INT DEFAULT NULL,
  dono_do_token VARCHAR(10) DEFAULT NULL,
  sis_operacional VARCHAR(50) DEFAULT NULL,
  ultimo_acesso VARCHAR(30) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_tokens_chave (matricula, token),
  KEY idx_tokens_token (token)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tombo (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  cod_tombo INT DEFAULT NULL,
  cod_livro INT DEFAULT NULL,
  codigo_escola INT DEFAULT NULL,
  localizacao1 VARCHAR(100) DEFAULT NULL,
  localizacao2 VARCHAR(100) DEFAULT NULL,
  localizacao3 VARCHAR(100) DEFAULT NULL,
  localizacao4 VARCHAR(100) DEFAULT NULL,
  localizacao5 VARCHAR(100) DEFAULT NULL,
  status VARCHAR(20) DEFAULT NULL,
  dias_p_dev_alun INT DEFAULT NULL,
  dias_p_dev_prof INT DEFAULT NULL,
  dias_p_dev_func INT DEFAULT NULL,
  alun_reserva VARCHAR(50) DEFAULT NULL,
  prof_reserva VARCHAR(50) DEFAULT NULL,
  func_reserva VARCHAR(50) DEFAULT NULL,
  disponibilidade VARCHAR(50) DEFAULT NULL,
  exemplar VARCHAR(50) DEFAULT NULL,
  data_entrada DATE DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_tombo_cod_tombo (cod_tombo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vtbnotas (
  id INT NOT NULL AUTO_INCREMENT,
  recnum INT DEFAULT NULL,
  inscricao INT DEFAULT NULL,
  cod_vtb DECIMAL(20,4) DEFAULT NULL,
  fase INT DEFAULT NULL,
  prova INT DEFAULT NULL,
  ordem_da_disc INT DEFAULT NULL,
  inicio INT DEFAULT NULL,
  fim INT DEFAULT NULL,
  cod_disciplina INT DEFAULT NULL,
  nome_disciplina VARCHAR(255) DEFAULT NULL,
  lingua VARCHAR(50) DEFAULT NULL,
  especifica_num INT DEFAULT NULL,
  certas INT DEFAULT NULL,
  bruto VARCHAR(30) DEFAULT NULL,
  padr DECIMAL(12,4) DEFAULT NULL,
  nota DECIMAL(12,4) DEFAULT NULL,
  status_nota VARCHAR(20) DEFAULT NULL,
  erradas INT DEFAULT NULL,
  em_branco INT DEFAULT NULL,
  nota1 DECIMAL(12,4) DEFAULT NULL,
  status_nota1 VARCHAR(20) DEFAULT NULL,
  nota2 DECIMAL(12,4) DEFAULT NULL,
  status_nota2 VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_vtbnotas_chave (inscricao, cod_vtb, fase, prova, ordem_da_disc)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO scheduler_config (nome, ativo) VALUES
  ('WEBSOCKET', 0),
  ('ENVIAR_EMAIL', 0),
  ('KEDU_SFTP', 0),
  ('FIREBASE', 0),
  ('PROCESSAR_SQL', 1),
  ('PROCESSAR_WS', 1),
  ('ATUALIZAR_HORARIOS', 0),
  ('VERIFICAR_PIX', 0),
  ('NOTIFICAR_PARCELAS_VENCIDAS', 0),
  ('SINCRONIZAR_GESTOR', 0);
