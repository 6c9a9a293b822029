-- Stand-in for the host database's PL/SQL packages: small tables and H2 aliases to com.ec.eccore.host.HostDatabase.

create table object_version (
  object_id varchar2(32) not null,
  daytime date not null,
  end_date date,
  name varchar2(240),
  delivery_method varchar2(32),
  delivery_address varchar2(240),
  delivery_method_2 varchar2(32),
  delivery_address_2 varchar2(240)
);

create table message_def_version (
  object_id varchar2(32) not null,
  daytime date not null,
  end_date date,
  handling varchar2(16),
  frequency varchar2(16),
  subject varchar2(240),
  company_contact_id varchar2(32),
  load_job varchar2(240),
  generate_job varchar2(240),
  message_validate_job varchar2(240),
  xml_schema_url varchar2(240),
  functional_area_id varchar2(32)
);

create table company_contact_edi (
  object_id varchar2(32) not null,
  edi_address varchar2(64),
  edi_sub_address varchar2(64)
);

create table system_key (
  key_name varchar2(64) primary key,
  last_number number(19) not null
);

create table object_access (
  user_id varchar2(64) not null,
  object_id varchar2(32) not null
);

create table user_session_parameter (
  parameter_name varchar2(64) primary key,
  parameter_value varchar2(240)
);

create alias empty_clob for 'com.ec.eccore.host.HostDatabase.emptyClob';
create alias empty_blob for 'com.ec.eccore.host.HostDatabase.emptyBlob';

create schema ecdp_objects;
create alias ecdp_objects.getobjcode for 'com.ec.eccore.host.HostDatabase.objectCode';
create alias ecdp_objects.getobjname for 'com.ec.eccore.host.HostDatabase.objectName';
create alias ecdp_objects.getobjidfromcode for 'com.ec.eccore.host.HostDatabase.objectId';

create schema ecdp_objects_partition;
create alias ecdp_objects_partition.hasdirectobjectaccess for 'com.ec.eccore.host.HostDatabase.hasDirectObjectAccess';

create schema ec_message_def_version;
create alias ec_message_def_version.load_job for 'com.ec.eccore.host.HostDatabase.loadJob';
create alias ec_message_def_version.generate_job for 'com.ec.eccore.host.HostDatabase.generateJob';
create alias ec_message_def_version.handling for 'com.ec.eccore.host.HostDatabase.handling';
create alias ec_message_def_version.frequency for 'com.ec.eccore.host.HostDatabase.frequency';
create alias ec_message_def_version.subject for 'com.ec.eccore.host.HostDatabase.subject';
create alias ec_message_def_version.company_contact_id for 'com.ec.eccore.host.HostDatabase.companyContactId';
create alias ec_message_def_version.xml_schema_url for 'com.ec.eccore.host.HostDatabase.xmlSchemaUrl';
create alias ec_message_def_version.functional_area_id for 'com.ec.eccore.host.HostDatabase.functionalAreaId';

create schema ec_company;
create alias ec_company.object_code for 'com.ec.eccore.host.HostDatabase.objectCode';

create schema ec_company_version;
create alias ec_company_version.name for 'com.ec.eccore.host.HostDatabase.versionName';

create schema ec_company_contact;
create alias ec_company_contact.company_id for 'com.ec.eccore.host.HostDatabase.companyId';
create alias ec_company_contact.object_code for 'com.ec.eccore.host.HostDatabase.objectCode';

create schema ec_company_contact_version;
create alias ec_company_contact_version.name for 'com.ec.eccore.host.HostDatabase.versionName';
create alias ec_company_contact_version.delivery_method for 'com.ec.eccore.host.HostDatabase.deliveryMethod';
create alias ec_company_contact_version.delivery_method_2 for 'com.ec.eccore.host.HostDatabase.deliveryMethod2';

create schema ec_company_contact_edi;
create alias ec_company_contact_edi.edi_sub_address for 'com.ec.eccore.host.HostDatabase.ediSubAddress';

create schema ecdp_system_key;
create alias ecdp_system_key.assignnextnumber for 'com.ec.eccore.host.HostDatabase.assignNextNumber';

create schema ecdp_user_session;
create alias ecdp_user_session.setusersessionparameter for 'com.ec.eccore.host.HostDatabase.setUserSessionParameter';
