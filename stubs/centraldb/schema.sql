-- Esquema substituto do banco central (app_db), lido por ConexaoMySQLComputex

CREATE TABLE IF NOT EXISTS kedudados (
  id INT NOT NULL AUTO_INCREMENT,
  CNPJEscola VARCHAR(20) DEFAULT NULL,
  DataVencimento DATE DEFAULT NULL,
  MesCompetencia INT DEFAULT NULL,
  AnoCompetencia INT DEFAULT NULL,
  Descricao VARCHAR(255) DEFAULT NULL,
  Total DECIMAL(12,2) DEFAULT NULL,
  Desconto DECIMAL(12,2) DEFAULT NULL,
  TotalComDesconto DECIMAL(12,2) DEFAULT NULL,
  TotalPago DECIMAL(12,2) DEFAULT NULL,
  DiaPagamento DATE DEFAULT NULL,
  Responsavel VARCHAR(255) DEFAULT NULL,
  ResponsavelDocumento VARCHAR(20) DEFAULT NULL,
  MatriculaAluno INT DEFAULT NULL,
  CodigoUnico VARCHAR(100) DEFAULT NULL,
  IdCobranca INT DEFAULT NULL,
  IdCobrancaOrigem INT DEFAULT NULL,
  IdPrimeiraCobranca INT DEFAULT NULL,
  CodigoExterno VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_kedudados_IdCobranca (IdCobranca)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS edupaylog (
  id INT NOT NULL AUTO_INCREMENT,
  log JSON DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
