create table t_meta_entityinfo (fentitykey varchar(100) primary key, ftableid bigint);
create table t_botp_billtracker (fid bigint primary key, fstableid bigint, fsbillid bigint, fttableid bigint, ftbillid bigint);
create table t_bei_querytask (fid bigint primary key, fquerytype varchar(20), fexecuteway varchar(20), fcreatetime timestamp);
