-- Tables of the cell communication; run when a connection opens (INIT=RUNSCRIPT in runtime.database.url)
create table if not exists ORC_ESB_TCP_CELL (
	ETC_CELL_ID varchar(64) primary key,
	ETC_ORCHESTRA_NODE varchar(255) not null,
	ETC_CELLNAME varchar(255) not null,
	ETC_ENDPOINT varchar(255),
	ETC_PASSWORD varchar(255),
	ETC_PORT int,
	ETC_INGOING boolean,
	ETC_NODE_NAME varchar(255),
	ETC_ENV_CONF boolean
);
create table if not exists ORC_ESB_ROUTER (
	ERO_ID varchar(64) primary key,
	ERO_TARGET_CELL varchar(255) not null,
	ERO_HOP_NAME varchar(255),
	ERO_ORCHESTRA_NODE varchar(255) not null,
	ERO_ENV_CONF boolean
);
create sequence if not exists CELLID;
create sequence if not exists ROUTERID;
