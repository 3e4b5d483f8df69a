-- Tables of the library's iBATIS maps (sqlmap/*.xml), MySQL dialect (MariaDB).

CREATE TABLE IF NOT EXISTS system_job_definition (
    model                   VARCHAR(64)   NOT NULL,
    job_name                VARCHAR(128)  NOT NULL,
    description             VARCHAR(1024),
    bean_name               VARCHAR(128),
    parameter               TEXT,
    state                   INT           NOT NULL DEFAULT 0,
    job_type                INT           NOT NULL,
    record_number           INT           NOT NULL DEFAULT 0,
    pause_able              TINYINT(1)    NOT NULL DEFAULT 0,
    change_able_properties  VARCHAR(255),
    cron                    VARCHAR(128),
    thread_number           INT,
    wait_data_timeout       BIGINT,
    cluster_timeout         BIGINT,
    PRIMARY KEY (model, job_name)
);

CREATE TABLE IF NOT EXISTS system_job_runtime_info (
    model          VARCHAR(64)   NOT NULL,
    job_name       VARCHAR(128)  NOT NULL,
    total_success  BIGINT        NOT NULL DEFAULT 0,
    total_failed   BIGINT        NOT NULL DEFAULT 0,
    last_result    TINYINT(1)    NOT NULL DEFAULT 0,
    PRIMARY KEY (model, job_name)
);

CREATE TABLE IF NOT EXISTS system_job_execute_record (
    id               BIGINT        NOT NULL,
    model            VARCHAR(64)   NOT NULL,
    job_name         VARCHAR(128)  NOT NULL,
    execute_time     BIGINT        NOT NULL,
    execute_machine  VARCHAR(128),
    times            BIGINT        NOT NULL DEFAULT 0,
    success          TINYINT(1),
    output           TEXT,
    PRIMARY KEY (model, id),
    KEY idx_job_execute_record (model, job_name, id)
);

CREATE TABLE IF NOT EXISTS service_node (
    cluster_type            VARCHAR(32)   NOT NULL,
    cluster_id              INT           NOT NULL,
    name                    VARCHAR(128)  NOT NULL,
    cluster_name            VARCHAR(128),
    dc_id                   INT           NOT NULL DEFAULT 0,
    region_id               INT           NOT NULL DEFAULT 0,
    manager_ip              VARCHAR(64),
    manager_port            VARCHAR(16),
    inner_addr              VARCHAR(128),
    inner_port              VARCHAR(16),
    service_addr            VARCHAR(256),
    nat_addr                VARCHAR(128),
    nat_path                VARCHAR(256),
    check_path              VARCHAR(256),
    priority                INT           NOT NULL DEFAULT 0,
    status                  INT           NOT NULL DEFAULT 0,
    run_status              INT           NOT NULL DEFAULT 0,
    run_status_desc         VARCHAR(1024),
    run_status_update_time  BIGINT,
    PRIMARY KEY (cluster_type, cluster_id, name)
);

-- DSS nodes are the members of a resource group; the group holds their shared manager port.
CREATE TABLE IF NOT EXISTS resource_group (
    id           INT          NOT NULL,
    manage_port  INT          NOT NULL,
    region_id    INT          NOT NULL DEFAULT 0,
    dc_id        INT          NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS resource_group_node (
    resource_group_id       INT           NOT NULL,
    name                    VARCHAR(128)  NOT NULL,
    manager_ip              VARCHAR(64)   NOT NULL,
    inner_addr              VARCHAR(128),
    service_addr            VARCHAR(256),
    nat_addr                VARCHAR(128),
    check_path              VARCHAR(256),
    status                  INT           NOT NULL DEFAULT 0,
    run_status              INT           NOT NULL DEFAULT 0,
    run_status_desc         VARCHAR(1024),
    run_status_update_time  BIGINT,
    PRIMARY KEY (resource_group_id, manager_ip)
);

CREATE TABLE IF NOT EXISTS database_addr (
    db_id        VARCHAR(64)   NOT NULL,
    main_addr    VARCHAR(128),
    master_addr  VARCHAR(128),
    slave_addr   VARCHAR(128),
    PRIMARY KEY (db_id)
);
