-- Tables and views of the host database that this module reads and writes (Oracle DDL).

create table objects (
  object_id varchar2(32) primary key,
  code varchar2(64) not null,
  class_name varchar2(64) not null,
  start_date date not null,
  end_date date
);

create table message_definition (
  object_id varchar2(32) primary key,
  object_code varchar2(64) not null
);

create table message_format (
  object_id varchar2(32) not null,
  format_code varchar2(32) not null,
  default_ext_format_ind varchar2(1)
);

create table company_contact (
  object_id varchar2(32) primary key,
  object_code varchar2(64) not null,
  company_id varchar2(32)
);

create view ov_message_definition as
  select d.object_id, d.object_code code, v.daytime, v.end_date, v.handling message_handling,
         v.message_validate_job, v.company_contact_id
  from message_definition d join message_def_version v on v.object_id = d.object_id;

create view ov_message_contact as
  select c.object_id, v.name, v.delivery_address
  from company_contact c join object_version v on v.object_id = c.object_id
  where v.end_date is null;

create table message_out (
  message_no number(19) primary key,
  object_id varchar2(32),
  company_contact_id varchar2(32),
  format_code varchar2(32),
  subject varchar2(240),
  valid_from_date date,
  valid_to_date date,
  acknowledge_ind varchar2(1),
  transmit_status varchar2(32),
  edi_address_code varchar2(64),
  revision number(19),
  comments varchar2(2000),
  message_draft clob,
  message clob,
  message_distribution_no number(19),
  created_date date default sysdate
);

create view dv_mom_message_out as select * from message_out;

create table message_attachment (
  message_no number(19) not null,
  attachment_no number(19) not null,
  file_name varchar2(240),
  attachment blob
);

create table recipient (
  message_no number(19) not null,
  edi_address varchar2(64),
  object_id varchar2(32),
  recipient_type varchar2(8),
  delivery_method varchar2(32),
  delivery_method_2 varchar2(32),
  format_code varchar2(32),
  created_date date default sysdate
);

create view dv_recipient as
  select r.message_no, r.edi_address, r.object_id, r.recipient_type, r.delivery_method, r.delivery_method_2,
         r.format_code, r.created_date, c.company_id, e.edi_sub_address,
         (select v.delivery_address from object_version v where v.object_id = r.object_id and v.end_date is null) delivery_address,
         (select v.delivery_address_2 from object_version v where v.object_id = r.object_id and v.end_date is null) delivery_address_2
  from recipient r
  left join company_contact c on c.object_id = r.object_id
  left join company_contact_edi e on e.object_id = r.object_id and e.edi_address = r.edi_address;

create trigger dv_recipient_insert instead of insert on dv_recipient for each row
  call 'com.ec.eccore.host.HostDatabase$ViewTrigger';

create table msg_free_text_template (
  object_id varchar2(32) not null,
  subject varchar2(240) not null,
  template clob,
  last_updated_by varchar2(64)
);

create view dv_msg_free_text_template as
  select object_id, subject, template, last_updated_by from msg_free_text_template;

create trigger dv_msg_free_text_template_update instead of update on dv_msg_free_text_template for each row
  call 'com.ec.eccore.host.HostDatabase$ViewTrigger';

create table message_distribution (
  message_distribution_no number(19) primary key,
  object_id varchar2(32),
  format_code varchar2(32)
);

create table message_distr_param (
  message_distribution_no number(19) not null,
  parameter_name varchar2(64) not null,
  parameter_value varchar2(240)
);

create table message_distr_conn (
  message_distribution_no number(19) not null,
  distribution_set_code varchar2(64) not null
);

create table distribution_set_contact (
  distribution_set_code varchar2(64) not null,
  recipient_type varchar2(8),
  edi_address_code varchar2(64),
  company_contact_id varchar2(32),
  format_code varchar2(32)
);

create table msg_type_unit_conversion (
  message_distribution_no number(19) not null,
  unit_category varchar2(32),
  default_unit varchar2(32),
  decimals number(19),
  start_date date
);

create table tv_report_generated (
  report_no varchar2(32) not null,
  status varchar2(32),
  format varchar2(16)
);

create table mhm_msg (
  direction varchar2(1) not null,
  message_id number(19) primary key,
  external_ref varchar2(240),
  mb_ref varchar2(240),
  priority varchar2(16),
  status varchar2(32),
  received_date date,
  msg_type varchar2(64),
  subject varchar2(240),
  sender varchar2(64),
  recipient varchar2(240),
  valid_from date,
  valid_to date,
  revision number(19),
  acknowledged varchar2(1),
  transport varchar2(32),
  derived_from number(19),
  message_original clob,
  message_converted clob,
  attachment_id number(19),
  loaded_date date,
  log clob,
  ec_system_ref varchar2(32)
);

create table mhm_msg_att (
  attachment_id number(19) primary key,
  attachment_name varchar2(240),
  attachment blob
);

create table mhm_msg_dm (
  message_id number(19) not null,
  priority number(19),
  method varchar2(32),
  address varchar2(240)
);

create table mhm_message_value_mapping (
  mapping_category varchar2(64) not null,
  source_id varchar2(64) not null,
  source_value varchar2(240) not null,
  daytime date not null,
  target_value varchar2(240),
  created_by varchar2(64),
  created_date date,
  last_updated_by varchar2(64),
  last_updated_date date,
  record_status varchar2(1),
  rev_no number(19),
  rev_text varchar2(240),
  ec_system_ref varchar2(32)
);

create table z_msg_in (
  message_id number(19) primary key,
  external_ref varchar2(240),
  priority varchar2(16),
  status varchar2(32),
  received_date date,
  msg_type varchar2(64),
  subject varchar2(240),
  sender varchar2(64),
  recipient varchar2(240),
  valid_from date,
  valid_to date,
  revision number(19),
  acknowledged varchar2(1),
  transport varchar2(32),
  derived_from number(19),
  delivery_method_1 varchar2(32),
  delivery_address_1 varchar2(240),
  delivery_method_2 varchar2(32),
  delivery_address_2 varchar2(240),
  message_original clob,
  message_converted clob,
  attachment_name varchar2(240),
  attachment blob,
  log clob
);

create table z_msg_out (
  message_id number(19) primary key,
  external_ref varchar2(240),
  priority varchar2(16),
  status varchar2(32),
  received_date date,
  msg_type varchar2(64),
  subject varchar2(240),
  sender varchar2(64),
  recipient varchar2(240),
  valid_from date,
  valid_to date,
  revision number(19),
  acknowledged varchar2(1),
  derived_from number(19),
  message_original clob,
  message_converted clob,
  log clob,
  delivery_method_1 varchar2(32),
  delivery_address_1 varchar2(240),
  delivery_method_2 varchar2(32),
  delivery_address_2 varchar2(240),
  attachment_name varchar2(240),
  attachment blob,
  transport varchar2(32)
);

create view z_msg_journal as
  select 'IN' direction, message_id, external_ref, priority, status, received_date, msg_type, subject, sender, recipient,
         valid_from, valid_to, revision, acknowledged, transport, derived_from, delivery_method_1, message_original,
         message_converted, log
  from z_msg_in
  union all
  select 'OUT' direction, message_id, external_ref, priority, status, received_date, msg_type, subject, sender, recipient,
         valid_from, valid_to, revision, acknowledged, transport, derived_from, delivery_method_1, message_original,
         message_converted, log
  from z_msg_out;

create table z_message_value_mapping (
  mapping_category varchar2(64) not null,
  source_id varchar2(64) not null,
  source_value varchar2(240) not null,
  daytime date not null,
  target_value varchar2(240),
  created_by varchar2(64),
  created_date date,
  last_updated_by varchar2(64),
  last_updated_date date,
  record_status varchar2(1),
  rev_no number(19),
  rev_text varchar2(240)
);

create table t_temptext (
  id varchar2(64),
  line_number number(19),
  text varchar2(4000)
);
