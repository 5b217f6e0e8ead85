-- A coarse road grid over mesh 5339 (lon 139-140, lat 35.333-36) for SampleBenchmark, in place of
-- the test network: nodes every 0.0125 degrees (the routing queries' search buffer, so that a
-- whole link lies in the search box of any point), id 100000 + 100 * column + row; road_type 3.
DELETE FROM data2003.drmallroad;
INSERT INTO data2003.drmallroad (gid, source, target, length, road_type, tollroad, the_geom)
SELECT 1000000 + row_number() OVER (), s, t, ST_Length(g::geography), 3, 0, g FROM (
	SELECT 100000 + 100 * c + r AS s, 100000 + 100 * (c + d) + r + e AS t, ST_SetSRID(ST_MakeLine(
			ST_MakePoint(139 + c * 0.0125, 35.325 + r * 0.0125),
			ST_MakePoint(139 + (c + d) * 0.0125, 35.325 + (r + e) * 0.0125)), 4326) AS g
	FROM generate_series(0, 80) AS c, generate_series(0, 55) AS r, (VALUES (1, 0), (0, 1)) AS v (d, e)
	WHERE c + d <= 80 AND r + e <= 55) AS l;
