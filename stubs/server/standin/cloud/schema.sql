-- Stand-in for the maker's cloud server: schema of a home database (the app's wc.sqlite).
-- Server-only bookkeeping: usergroup.userid, userscene.userid and table userpower (dropped from the files users get).
PRAGMA user_version = 1;
CREATE TABLE user (usercode TEXT NOT NULL, userpwd TEXT, userdesc TEXT, userid TEXT);
CREATE TABLE dataversion (versiontype TEXT, version TEXT);
CREATE TABLE build (groupcode TEXT NOT NULL, buildcode TEXT, build TEXT, location TEXT);
CREATE TABLE usergroup (groupcode TEXT NOT NULL, rolecode TEXT, invaliddate TEXT, userid TEXT);
CREATE TABLE localservice (groupcode TEXT, udpip1 TEXT, udpport1 TEXT, udpkey1 TEXT);
CREATE TABLE config (groupcode TEXT, paratype TEXT, paravalue TEXT);
CREATE TABLE groupcontrol (groupcode TEXT, roomcode TEXT, devicecode TEXT, ftype TEXT, fvalue TEXT, fparas TEXT, seqno INTEGER);
CREATE TABLE area (groupcode TEXT, areacode TEXT NOT NULL, area TEXT, photo1 TEXT);
CREATE TABLE room (groupcode TEXT, areacode TEXT, roomcode TEXT NOT NULL, room TEXT, seqno INTEGER);
CREATE TABLE devicetype (groupcode TEXT, devicetypecode TEXT NOT NULL, devicetypename TEXT NOT NULL, objecttype TEXT, objectid TEXT, seqno INTEGER);
CREATE TABLE device (groupcode TEXT, roomcode TEXT, devicecode TEXT, devicetypecode TEXT, devicename TEXT, parameter TEXT, seqno INTEGER);
CREATE TABLE devicepower (groupcode TEXT, devicecode TEXT, powertype TEXT NOT NULL, power TEXT, powervalue TEXT);
CREATE TABLE devicestate (groupcode TEXT, devicecode TEXT, statetype TEXT, statevalue TEXT, stateparas TEXT, time TEXT);
CREATE TABLE scene (groupcode TEXT, sceneno TEXT, scenename TEXT, objecttype TEXT, objectid TEXT);
CREATE TABLE scenedtl (groupcode TEXT, sceneno TEXT, devicecode TEXT, actioncode TEXT, actionvalue TEXT, actionparas TEXT, interval INTEGER);
CREATE TABLE userscene (groupcode TEXT, sceneno TEXT, scenename TEXT, seqno INTEGER, objecttype TEXT, objectid TEXT, userid TEXT);
CREATE TABLE userscenedtl (groupcode TEXT, sceneno TEXT, devicecode TEXT, seqno INTEGER, actioncode TEXT, actionvalue TEXT, actionparas TEXT, interval INTEGER);
CREATE TABLE userpower (groupcode TEXT, userid TEXT, devicecode TEXT);
