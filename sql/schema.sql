CREATE TABLE configuration (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    data_type VARCHAR(255),
    config_value VARCHAR
);
CREATE TABLE record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    record_date TIMESTAMP,
    duration DOUBLE,
    rate DOUBLE,
    description VARCHAR(255),
    updated TIMESTAMP
);
