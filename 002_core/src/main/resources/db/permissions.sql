-- The permission graph of PostgresPermissionRepository: one row per edge, relation or role (is_role).
create schema cdk_permissions;

create table cdk_permissions.edge (
  graph_id    uuid    not null,
  from_vertex text    not null,
  from_type   text    not null,
  from_ns     text    not null,
  to_vertex   text    not null,
  to_type     text    not null,
  to_ns       text    not null,
  label       text    not null,
  is_role     boolean not null,
  primary key (graph_id, from_vertex, from_type, from_ns, to_vertex, to_type, to_ns, label, is_role)
);
