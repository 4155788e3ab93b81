-- dove's schema on MariaDB: the audit log, and the sequence that @Sequence's default MYCAT_SEQ_NEXTVAL('table') draws from
CREATE TABLE IF NOT EXISTS operation_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  operationType VARCHAR(16),
  sessionId VARCHAR(64),
  userId BIGINT,
  remark VARCHAR(255),
  ip VARCHAR(64),
  url VARCHAR(255),
  activeTime DATETIME,
  appName VARCHAR(64),
  tableName VARCHAR(64),
  dataId VARCHAR(64),
  dataChanges TEXT
);

CREATE TABLE IF NOT EXISTS mycat_sequence (
  name VARCHAR(64) PRIMARY KEY,
  current_value BIGINT NOT NULL
);

DELIMITER ;;
CREATE OR REPLACE FUNCTION MYCAT_SEQ_NEXTVAL(seq_name VARCHAR(64)) RETURNS BIGINT MODIFIES SQL DATA
BEGIN
  INSERT INTO mycat_sequence (name, current_value) VALUES (seq_name, 1)
    ON DUPLICATE KEY UPDATE current_value = current_value + 1;
  RETURN (SELECT current_value FROM mycat_sequence WHERE name = seq_name);
END;;
DELIMITER ;
