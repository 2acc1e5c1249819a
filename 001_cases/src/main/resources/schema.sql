create table if not exists STUDYTBL (STYIUID varchar(64));
create table if not exists OBJECTTBL (STYIUID varchar(64), OBJIUID varchar(64));
create table if not exists REPORTTBL (SRCSTUDY varchar(64));
