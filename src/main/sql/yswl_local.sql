pragma page_size=1024;
create table if not exists GoodsType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists TruckType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists YsType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists WxType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists HwType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists StorageType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists ClType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists GyType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists HqType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists QyType(id varchar(60),name varchar(60),updatetime varchar(30));
create table if not exists ServiceInfoType(ServiceInfoTypeId varchar(5),ServiceTypeName varchar(30),UpdateTime varchar(30));
create table if not exists UserType(UserTypeId varchar(5),ParentId varchar(5),UserTypeName varchar(30),UpdateTime varchar(30));
create table if not exists SupplyInfoType(SupplyInfoTypeId varchar(5),SupplyInfoTypeName varchar(30),UpdateTime varchar(30));
create table if not exists WeatherCity(id varchar(60),cityname varchar(60),zt varchar(10));
begin;
insert into GoodsType values('101','液体化工','2013-05-01'),('102','固体化工','2013-05-01'),('103','成品油','2013-05-01'),('104','液化气体','2013-05-01'),('105','危险废物','2013-05-01'),('106','普通货物','2013-05-01');
insert into TruckType values('201','危险品罐车','2013-05-01'),('202','危险品厢式车','2013-05-01'),('203','普通罐车','2013-05-01'),('204','平板车','2013-05-01'),('205','集装箱车','2013-05-01'),('206','厢式货车','2013-05-01');
insert into YsType values('301','整车','2013-05-01'),('302','零担','2013-05-01'),('303','包车','2013-05-01'),('304','长途专线','2013-05-01');
insert into WxType values('401','第1类 爆炸品','2013-05-01'),('402','第2类 气体','2013-05-01'),('403','第3类 易燃液体','2013-05-01'),('404','第4类 易燃固体','2013-05-01'),('405','第5类 氧化性物质','2013-05-01'),('406','第6类 毒性物质','2013-05-01'),('407','第7类 放射性物质','2013-05-01'),('408','第8类 腐蚀性物质','2013-05-01');
insert into HwType values('501','桶装','2013-05-01'),('502','袋装','2013-05-01'),('503','散装','2013-05-01'),('504','罐装','2013-05-01'),('505','箱装','2013-05-01');
insert into StorageType values('601','危化品仓库','2013-05-01'),('602','普通仓库','2013-05-01'),('603','储罐','2013-05-01'),('604','冷库','2013-05-01'),('605','堆场','2013-05-01');
insert into ClType values('701','牵引车','2013-05-01'),('702','罐式挂车','2013-05-01'),('703','厢式货车','2013-05-01'),('704','自卸车','2013-05-01'),('705','二手车','2013-05-01');
insert into GyType values('801','石油化工','2013-05-01'),('802','基础化工','2013-05-01'),('803','精细化工','2013-05-01'),('804','化肥农药','2013-05-01'),('805','涂料油墨','2013-05-01');
insert into HqType values('901','原油','2013-05-01'),('902','汽油','2013-05-01'),('903','柴油','2013-05-01'),('904','液化石油气','2013-05-01'),('905','甲醇','2013-05-01'),('906','苯乙烯','2013-05-01');
insert into QyType values('1001','物流公司','2013-05-01'),('1002','危化品运输企业','2013-05-01'),('1003','生产企业','2013-05-01'),('1004','贸易公司','2013-05-01'),('1005','仓储企业','2013-05-01');
insert into UserType values('5','0','车主','2013-05-01'),('6','0','货主','2013-05-01'),('9','0','配货站','2013-05-01'),('51','5','个体车主','2013-05-01'),('52','5','车队','2013-05-01'),('61','6','贸易型','2013-05-01'),('62','6','生产型','2013-05-01');
insert into WeatherCity values('10101','北京市','0'),('10102','上海市','0'),('10119','江苏省','0'),
('101010100','北京','1'),('101010200','海淀','1'),('101010300','朝阳','1'),('101020100','上海','1'),('101020200','闵行','1'),('101030100','天津','1'),('101040100','重庆','1'),
('101050101','哈尔滨','1'),('101060101','长春','1'),('101070101','沈阳','1'),('101070201','大连','1'),('101080101','呼和浩特','1'),('101090101','石家庄','1'),
('101100101','太原','1'),('101110101','西安','1'),('101120101','济南','1'),('101120201','青岛','1'),('101120301','淄博','1'),('101130101','乌鲁木齐','1'),
('101160101','兰州','1'),('101170101','银川','1'),('101180101','郑州','1'),('101190101','南京','1'),('101190201','无锡','1'),('101190401','苏州','1'),
('101200101','武汉','1'),('101210101','杭州','1'),('101210401','宁波','1'),('101220101','合肥','1'),('101230101','福州','1'),('101230201','厦门','1'),
('101240101','南昌','1'),('101250101','长沙','1'),('101260101','贵阳','1'),('101270101','成都','1'),('101280101','广州','1'),('101280601','深圳','1'),
('101281601','东莞','1'),('101290101','昆明','1'),('101300101','南宁','1'),('101310101','海口','1');
commit;
