-- Stand-in for the pgRouting functions the library's SQL calls and pgRouting 3 no longer has:
--   pgr_dijkstra(sql, source, target, directed, has_rcost)  pgRouting 2.0's form
--   shortest_path(sql, source, target, directed, has_reverse_cost)  pgRouting 1.x's form
-- Both hand the edge SQL (columns id, source, target, cost[, reverse_cost]) on to pgRouting 3's
-- pgr_dijkstra; reverse_cost is passed on only when the flag says so. Rows come in path order and
-- the last row (the target node) has edge -1 and cost 0. No path gives no rows.

-- pgRouting 2.0: rows (seq from 0, id1 = node, id2 = edge, cost of that edge)
CREATE OR REPLACE FUNCTION pgr_dijkstra(sql text, source integer, target integer, directed boolean, has_rcost boolean)
RETURNS TABLE (seq integer, id1 integer, id2 integer, cost float8) AS $$
	SELECT (d.seq - 1)::integer, d.node::integer, d.edge::integer, d.cost::float8
	FROM pgr_dijkstra(
		'SELECT id, source, target, cost' || CASE WHEN $5 THEN ', reverse_cost' ELSE '' END || ' FROM (' || $1 || ') AS e',
		$2::bigint, $3::bigint, $4) AS d
	ORDER BY d.seq
$$ LANGUAGE sql VOLATILE STRICT;

-- pgRouting 1.x: rows (vertex_id, edge_id, cost) without a sequence column
CREATE OR REPLACE FUNCTION shortest_path(sql text, source integer, target integer, directed boolean, has_reverse_cost boolean)
RETURNS TABLE (vertex_id integer, edge_id integer, cost float8) AS $$
	SELECT d.id1, d.id2, d.cost FROM pgr_dijkstra($1, $2, $3, $4, $5) AS d ORDER BY d.seq
$$ LANGUAGE sql VOLATILE STRICT;
