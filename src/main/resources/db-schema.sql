create table t_meta_entityinfo (fentitykey varchar(100) primary key, ftableid bigint);
create table t_botp_billtracker (fid bigint primary key, fstableid bigint, fsbillid bigint, fttableid bigint, ftbillid bigint);
create table t_bei_city_code_mapping (fid bigint primary key, fmasterid bigint, fadmindivisionid bigint, fcityeng varchar(100), fprovinceeng varchar(100), fenable char(1), fstatus char(1), fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp);
create table T_BD_AdminDivision (fid bigint primary key, fnumber varchar(50), fiscity char(1), fenable char(1));
create table T_BAS_BILLPARAMETER (fid bigint primary key, fformid varchar(100), fdata varchar);
create table t_bei_elecreceipt (fid bigint primary key, faccountbankid bigint, fismatch char(1), freceiptno varchar(100));
create table t_bei_matchdetailentry (fentryid bigint primary key, fid bigint);
create table t_bei_bankagentpaybill (fid bigint primary key, fpaystate varchar(10), fbillstatus char(1));
create table t_bei_querytask (fid bigint primary key, fquerytype varchar(20), fexecuteway varchar(20), fcreatetime timestamp);
