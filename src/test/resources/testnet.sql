-- Test road network (mesh 5339). Nodes rc: row r (lat 35.700/35.705/35.710), column c
-- (lon 139.700/139.705/139.710); each line runs from its source node to its target node.
--   31 -105- 32 -106- 33   local route 11-12-22-23-33 (links 101,109,104,112, road_type 3):
--   |108     |110   /114|112      1800 m, the cheapest without road_type 1 (others road_type 5);
--   21 -103- 22 -104- 23   toll route 11-22-33 (diagonals 113,114, tollroad=1, road_type 1):
--   |107 113/ |109     |111      1400 m, the cheapest of all; every other route costs 1600 m or
--   11 -101- 12 -102- 13         more (2000 m or more on local roads).
-- Loaded into every link table (drmlink layout), data2003.roadcensush17 (rid 'R'||gid);
-- data2003.speedattr holds km/h for transport 5 (types 1,3,5) and 1 (types 3,5).
TRUNCATE drmlink, data2003.drmallroad, data2003.drmbaseroad, linktable, dhaka_road, dhaka_exroad_link,
	data2003.speedattr, data2003.roadcensush17, route_cache RESTART IDENTITY;
INSERT INTO drmlink (gid, source, target, length, road_type, tollroad, the_geom)
SELECT gid, s, t, len, rt, toll, ST_SetSRID(ST_MakeLine(
		ST_MakePoint(139.695 + s % 10 * 0.005, 35.695 + s / 10 * 0.005),
		ST_MakePoint(139.695 + t % 10 * 0.005, 35.695 + t / 10 * 0.005)), 4326)
FROM (VALUES (101,11,12,400,3,0), (102,12,13,500,5,0), (103,21,22,500,5,0), (104,22,23,400,3,0),
	(105,31,32,500,5,0), (106,32,33,500,5,0), (107,11,21,600,5,0), (108,21,31,600,5,0),
	(109,12,22,500,3,0), (110,22,32,600,5,0), (111,13,23,600,5,0), (112,23,33,500,3,0),
	(113,11,22,700,1,1), (114,22,33,700,1,1)) AS v (gid, s, t, len, rt, toll);
INSERT INTO data2003.drmallroad SELECT * FROM drmlink;
INSERT INTO data2003.drmbaseroad SELECT * FROM drmlink;
INSERT INTO linktable SELECT * FROM drmlink;
INSERT INTO dhaka_road SELECT * FROM drmlink;
INSERT INTO dhaka_exroad_link SELECT * FROM drmlink;
INSERT INTO data2003.roadcensush17 (gid, rid, source, target, the_geom)
	SELECT gid, 'R' || gid, source, target, the_geom FROM drmlink;
INSERT INTO data2003.speedattr VALUES (1,5,80), (3,5,40), (5,5,20), (3,1,4), (5,1,4);
