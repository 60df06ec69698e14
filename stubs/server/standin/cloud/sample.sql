-- Stand-in for the maker's cloud server: the sample home G001 (owner u10001, member u10002). udpport1 is rewritten by CloudServer.
INSERT INTO dataversion VALUES ('data','1');
INSERT INTO build VALUES ('G001','B001','阳光花园','深圳');
INSERT INTO usergroup VALUES ('G001','admin','','u10001'),('G001','user','','u10002');
INSERT INTO userpower VALUES ('G001','u10002','D001'),('G001','u10002','D002'),('G001','u10002','D006');
INSERT INTO localservice VALUES ('G001','127.0.0.1','8898','wcgatewaykey0001');
INSERT INTO config VALUES ('G001','aircon_t','16,30'),('G001','aircon_i','1'),('G001','aircon_auto','26,30'),
 ('G001','heating_t','16,30'),('G001','heating_i','0.5');
INSERT INTO area VALUES ('G001','A01','一楼',''),('G001','A02','二楼','');
INSERT INTO room VALUES ('G001','A01','R01','客厅',1),('G001','A01','R02','厨房',2),('G001','A02','R03','主卧',1);
INSERT INTO groupcontrol VALUES ('G001','A01','D001','switch','off','',1),('G001','A01','D002','switch','off','',2);
INSERT INTO devicetype VALUES ('G001','lighting','灯光','','',1),('G001','switch','开关','','',2),('G001','aircon','空调','','',3),
 ('G001','heating','地暖','','',4),('G001','freshair','新风','','',5),('G001','curtain','窗帘','','',6),('G001','alarm','报警','','',7),
 ('G001','airsensor','空气检测','','',8),('G001','vedioplay','监控','','',9),('G001','door','门锁','','',10);
INSERT INTO device VALUES ('G001','R01','D001','lighting','客厅吊灯','',1),('G001','R01','D002','switch','客厅插座','',2),
 ('G001','R01','D003','aircon','客厅空调','',3),('G001','R03','D004','heating','主卧地暖','',1),('G001','R03','D005','freshair','主卧新风','',2),
 ('G001','R01','D006','curtain','客厅窗帘','',4),('G001','R02','D007','alarm','厨房燃气报警','',1),('G001','R01','D008','airsensor','客厅空气检测','',5),
 ('G001','R01','D009','vedioplay','客厅摄像头','{"channel":[{"name":"客厅","url":"rtsp://127.0.0.1:8554/cam1"},{"name":"门口","url":"rtsp://127.0.0.1:8554/cam2"}]}',6),
 ('G001','R02','D010','door','入户门锁','',2);
INSERT INTO devicepower VALUES ('G001','D001','action','switch',''),('G001','D001','action','linear',''),('G001','D002','action','switch',''),
 ('G001','D003','action','switch',''),('G001','D003','action','set-t',''),('G001','D003','state','cur-t',''),('G001','D003','action','wind-level',''),
 ('G001','D003','action','mode','auto'),('G001','D003','action','mode','cool'),('G001','D003','action','mode','heat'),
 ('G001','D003','action','mode','dry'),('G001','D003','action','mode','wind'),
 ('G001','D004','action','switch',''),('G001','D004','action','set-t',''),('G001','D004','state','cur-t',''),
 ('G001','D005','action','switch',''),('G001','D005','action','wind-level',''),
 ('G001','D008','state','pm25',''),('G001','D008','state','pm10',''),('G001','D008','state','voc',''),('G001','D008','state','t',''),
 ('G001','D008','state','h',''),('G001','D008','state','co2',''),('G001','D008','state','hcho','');
INSERT INTO devicestate VALUES ('G001','D001','switch','on','','20240101120000'),('G001','D001','linear','dynamic','128','20240101120000'),
 ('G001','D002','switch','off','','20240101120000'),('G001','D003','switch','on','','20240101120000'),('G001','D003','mode','cool','','20240101120000'),
 ('G001','D003','set-t','dynamic','24','20240101120000'),('G001','D003','cur-t','dynamic','27.5','20240101120000'),
 ('G001','D003','wind-level','middle','','20240101120000'),('G001','D004','switch','on','','20240101120000'),
 ('G001','D004','set-t','dynamic','22','20240101120000'),('G001','D004','cur-t','dynamic','20.5','20240101120000'),
 ('G001','D005','switch','on','','20240101120000'),('G001','D005','wind-level','low','','20240101120000'),
 ('G001','D006','switch','off','','20240101120000'),('G001','D007','switch','off','','20240101120000'),
 ('G001','D008','pm25','dynamic','0.35','20240101120000'),('G001','D008','pm10','dynamic','0.50','20240101120000'),
 ('G001','D008','voc','dynamic','125','20240101120000'),('G001','D008','t','dynamic','25.1','20240101120000'),
 ('G001','D008','h','dynamic','45','20240101120000'),('G001','D008','co2','dynamic','600','20240101120000'),
 ('G001','D008','hcho','dynamic','0.03','20240101120000'),('G001','D010','switch','off','','20240101120000');
INSERT INTO scene VALUES ('G001','S001','离家模式','0',''),('G001','S002','回家模式','0','');
INSERT INTO scenedtl VALUES ('G001','S001','D001','switch','off','',500),('G001','S001','D006','switch','off','',500),
 ('G001','S002','D001','switch','on','',500),('G001','S002','D006','switch','on','',500);
INSERT INTO userscene VALUES ('G001','U001','观影模式',0,'','','u10001');
INSERT INTO userscenedtl VALUES ('G001','U001','D001','0','linear','dynamic','64',200),('G001','U001','D006','1','control','pause','',200);
