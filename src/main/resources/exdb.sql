-- The exdb database: the reports with their pages and answers, their subjects, persons, entities and reference rows.
CREATE DATABASE IF NOT EXISTS exdb CHARACTER SET utf8mb4;
USE exdb;

CREATE TABLE IF NOT EXISTS reports (
    id INT AUTO_INCREMENT PRIMARY KEY,
    formtype_id INT NOT NULL,               -- 1 EFTI, 2 EFTO, 3 LCTR
    user_id INT,
    Version INT,
    status VARCHAR(20),
    refrence VARCHAR(50),
    internal VARCHAR(100),
    sa_currency VARCHAR(100),
    ca_currency VARCHAR(100),
    amount VARCHAR(30),
    CAD VARCHAR(30),                        -- '' when no rate is known
    date_transaction DATE,
    time_transaction TIME,
    date_time_transaction DATETIME,
    client_id VARCHAR(255) DEFAULT '',      -- ",12P"
    benef_id VARCHAR(255) DEFAULT '',
    concatenated INT DEFAULT -1             -- 24-hour rule: 1 yes, 0 no, -1 not yet worked out
);

CREATE TABLE IF NOT EXISTS report_pages (
    id INT AUTO_INCREMENT PRIMARY KEY,
    report_id INT NOT NULL,
    form_part INT NOT NULL,
    orders INT
);

CREATE TABLE IF NOT EXISTS answers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    page_id INT NOT NULL,
    form_id INT NOT NULL,
    answer TEXT
);

CREATE TABLE IF NOT EXISTS subjs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    page_id INT NOT NULL,
    rpform_id INT,
    form_part INT,
    item_id INT,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS subj_answers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    subj_id INT NOT NULL,
    form_id INT NOT NULL,
    answer TEXT
);

CREATE TABLE IF NOT EXISTS subj_forms (
    id INT PRIMARY KEY,
    formpart_id INT NOT NULL,
    `order` INT NOT NULL,
    title VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS persons (
    id INT AUTO_INCREMENT PRIMARY KEY,
    surname VARCHAR(100),
    given_name VARCHAR(100),
    birth_date DATE,
    occupation VARCHAR(100),
    address VARCHAR(255),
    country VARCHAR(100),
    def_sen TINYINT DEFAULT 0,              -- the default sender
    def_rec TINYINT DEFAULT 0,              -- the default receiver
    pep_check DATETIME NULL
);

CREATE TABLE IF NOT EXISTS entities (
    id INT AUTO_INCREMENT PRIMARY KEY,
    entity_name VARCHAR(255),
    business VARCHAR(100),
    address VARCHAR(255),
    country VARCHAR(100),
    def_sen TINYINT DEFAULT 0,
    def_rec TINYINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS currencies (
    id INT PRIMARY KEY,
    name VARCHAR(100) NOT NULL              -- "CODE - Name"
);

CREATE TABLE IF NOT EXISTS proloss (
    id INT AUTO_INCREMENT PRIMARY KEY,
    report_id INT NOT NULL,
    title VARCHAR(50),
    type INT,                               -- 1 profit, 2 fee
    cad DECIMAL(15, 2),
    created DATETIME
);

INSERT IGNORE INTO currencies (id, name) VALUES
    (1, 'CAD - Canadian dollar'),
    (2, 'USD - US dollar'),
    (3, 'IRR - Iranian rial');

-- One row per column of elvitia.statics.Columns, in its order
INSERT IGNORE INTO subj_forms (id, formpart_id, `order`, title) VALUES
    (1, 1, 1, 'Surname'), (2, 1, 2, 'Given name'), (3, 1, 3, 'Country'),
    (4, 2, 1, 'Name of entity'),
    (5, 3, 1, 'Surname'), (6, 3, 2, 'Given name'), (7, 3, 3, 'Date of birth'), (8, 3, 4, 'Occupation'), (9, 3, 5, 'Country'),
    (10, 4, 1, 'Name of entity'), (11, 4, 2, 'Nature of business'), (12, 4, 3, 'Country'),
    (13, 7, 1, 'Surname'), (14, 7, 2, 'Given name'), (15, 7, 3, 'Address'), (16, 7, 4, 'Country'),
    (17, 8, 1, 'Name of entity'), (18, 8, 2, 'Address'), (19, 8, 3, 'Country');
