-- Tables the library queries, in their plainest working form. Run in a database that has the
-- postgis extension (src/main/sql/createdb.sh does both). Lengths are in metres, speeds in km/h,
-- geometries are LineStrings in SRID 4326 (PostGIS 3's ST_StartPoint/ST_EndPoint give NULL for
-- MultiLineStrings). source and target are the node ids at the line's first and last points.
CREATE SCHEMA IF NOT EXISTS data2003;

-- link tables: PgNetworkLoader, PgRouting (pgr.query.*), PgrPenaltyLogic, PgrSparseMapMatching
CREATE TABLE IF NOT EXISTS data2003.drmallroad  (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS data2003.drmbaseroad (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS drmlink             (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));
-- the same layout under the names some mains use (TestDijkstra, ReachableRoute, TestPenaltyMethod, TestLLH)
CREATE TABLE IF NOT EXISTS dhaka_exroad_link   (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS dhaka_road          (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));
CREATE TABLE IF NOT EXISTS linktable           (gid serial PRIMARY KEY, source integer, target integer, length double precision, road_type integer, tollroad integer, the_geom geometry(LineString,4326));

-- speed per road type and transport code (PgrLocalRoadVelQuery, PgrTollroadVelQuery)
CREATE TABLE IF NOT EXISTS data2003.speedattr (roadtype integer, transport integer, regularspeed double precision, PRIMARY KEY (roadtype, transport));

-- links counted by LinkTrafficVolume, keyed by rid
CREATE TABLE IF NOT EXISTS data2003.roadcensush17 (gid serial PRIMARY KEY, rid varchar, source integer, target integer, the_geom geometry(LineString,4326));

-- routes stored by RouteCache (ratio is text: written as '%.02f' and compared as text)
CREATE TABLE IF NOT EXISTS route_cache (gid serial PRIMARY KEY, logic text, org text, dst text, roads text, ratio text, odr integer, sub integer, geom geometry(LineString,4326));

CREATE INDEX IF NOT EXISTS drmallroad_geom_idx  ON data2003.drmallroad  USING gist (the_geom);
CREATE INDEX IF NOT EXISTS drmbaseroad_geom_idx ON data2003.drmbaseroad USING gist (the_geom);
CREATE INDEX IF NOT EXISTS drmlink_geom_idx     ON drmlink              USING gist (the_geom);
CREATE INDEX IF NOT EXISTS route_cache_od_idx   ON route_cache (org, dst);
