-- The tables and columns that this library reads and writes.

CREATE TABLE adm.usage_comp (division_id BIGINT, agent_id BIGINT);
CREATE TABLE adm.swproduct (id BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE adm.swprod_hier (release_id BIGINT, version_id BIGINT, product_id BIGINT);
CREATE TABLE adm.entitlement (product_id BIGINT, inv_status SMALLINT, customer_id BIGINT);

-- aggregation output, cleared by CommonAggregationUtility
CREATE TABLE adm.aggr_metric (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_metric_pvu (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_node_details_pvu_full (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_node_details_pvu_sub (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_node_details_rvu_full (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_node_details_rvu_sub (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
CREATE TABLE adm.aggr_hwm_time (id BIGINT NOT NULL PRIMARY KEY, product_id BIGINT);
