-- Schema of the tables that the module's SQL names, with the columns it uses (plainest form).
-- Loaded by the platform stand-in kd.bos.db.DB into its embedded H2 in-memory database on first use.

CREATE TABLE IF NOT EXISTS t_ai_daptracker (
  fid BIGINT,
  fsourcebillid BIGINT,
  fvoucherid BIGINT
);

CREATE TABLE IF NOT EXISTS t_bd_currency (
  fid BIGINT,
  fnumber VARCHAR,
  f2 VARCHAR,
  fcurrency BIGINT,
  forgunit VARCHAR,
  fperiod BIGINT,
  fscenario VARCHAR,
  fversion BIGINT,
  fyear INT
);

CREATE TABLE IF NOT EXISTS t_bd_period (
  fid BIGINT,
  fnumber VARCHAR,
  f2 VARCHAR,
  fcurrency BIGINT,
  forgunit VARCHAR,
  fperiod BIGINT,
  fscenario VARCHAR,
  fversion BIGINT,
  fyear INT
);

CREATE TABLE IF NOT EXISTS t_bgm_adjustbill (
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_bgmd_datalockcase (
  fentityviewid BIGINT,
  fid BIGINT,
  fmodelid BIGINT,
  fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_bgmd_datalockcasedetail (
  fcaseid BIGINT,
  fentity VARCHAR,
  fid BIGINT,
  fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_adjdetail (
  fid BIGINT,
  fentryid BIGINT,
  fsubmitvalue DECIMAL(28,10)
);

CREATE TABLE IF NOT EXISTS t_eb_analysevarsel (
  fid BIGINT,
  frpttempid BIGINT,
  fvarid BIGINT,
  fvarkey VARCHAR,
  fvartype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_box (
  fcanvasid BIGINT,
  fid BIGINT,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cate (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cate_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cmp (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cmp_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fdesc VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_applytemplaterule (
  fbizrule VARCHAR,
  fid BIGINT,
  ftemplate BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_approvalrelation (
  fid BIGINT,
  fcentralschema BIGINT,
  fvalidstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_approvebailorg (
  fbasedataid BIGINT,
  fid BIGINT,
  fpkid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_approvebill (
  fdimdatatype VARCHAR,
  fdimperiodnew VARCHAR,
  fdimversionnew VARCHAR,
  feborgid BIGINT,
  fid BIGINT,
  fmodelid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_approvedesc (
  fdesc VARCHAR,
  fid BIGINT,
  fprocessid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_approverejectopinion (
  fapprovebillid BIGINT,
  fauditnode VARCHAR,
  fdiscard VARCHAR,
  fid BIGINT,
  fiscurinstance VARCHAR,
  fisused VARCHAR,
  fmustreject VARCHAR,
  fopinion VARCHAR,
  formplugin VARCHAR,
  fprocessid BIGINT,
  frejectnode VARCHAR,
  frejectstatus VARCHAR,
  frejecttime TIMESTAMP,
  frejectuser VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_approverejectopinion_tmp (
  fapprovebillid BIGINT,
  fauditnode VARCHAR,
  fid BIGINT,
  fisused VARCHAR,
  fmustreject VARCHAR,
  fopinion VARCHAR,
  fprocessid BIGINT,
  frejectnode VARCHAR,
  frejecttime TIMESTAMP,
  frejectuser VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_approverejectstatus (
  fapprovebillid BIGINT,
  fid BIGINT,
  fisreject VARCHAR,
  fprocessid BIGINT,
  frejecttime TIMESTAMP,
  frejectuser VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_bgcontrolindex (
  faccountid BIGINT,
  famount DECIMAL(28,10),
  fatid BIGINT,
  fbgperiodid BIGINT,
  fbizid BIGINT,
  fbiznumber VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fctid BIGINT,
  fcurrencyid BIGINT,
  fdtid BIGINT,
  fentitynumber VARCHAR,
  fid BIGINT,
  fmetricid BIGINT,
  fmodelid BIGINT,
  foperation VARCHAR,
  forgunitid BIGINT,
  frefbizid BIGINT,
  freqaccountid BIGINT,
  freqorgunitid BIGINT,
  fruleid BIGINT,
  ftable VARCHAR,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_bgcontrollogdetail (
  fcreatedate TIMESTAMP,
  fid BIGINT,
  flogs VARBINARY
);

CREATE TABLE IF NOT EXISTS t_eb_bgcontroloperlog (
  fbillid BIGINT,
  fbillnumber VARCHAR,
  fcreatedate TIMESTAMP,
  fentitynumber VARCHAR,
  fhaslogs VARCHAR,
  fid BIGINT,
  fisshow VARCHAR,
  foperation VARCHAR,
  fparams VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_bgcontrolrecord (
  fid BIGINT NOT NULL DEFAULT 0,
  fmodelid BIGINT NOT NULL DEFAULT 0,
  fentitynumber VARCHAR(80) NOT NULL DEFAULT ' ',
  fbizid VARCHAR(80) NOT NULL DEFAULT ' ',
  fbiznumber VARCHAR(80) NOT NULL DEFAULT ' ',
  foperation VARCHAR(80) NOT NULL DEFAULT ' ',
  freqorgunitid BIGINT NOT NULL DEFAULT 0,
  forgunitid BIGINT NOT NULL DEFAULT 0,
  freqaccountid BIGINT NOT NULL DEFAULT 0,
  faccountid BIGINT NOT NULL DEFAULT 0,
  fbgperiodid BIGINT NOT NULL DEFAULT 0,
  fyearid BIGINT NOT NULL DEFAULT 0,
  fperiodid BIGINT NOT NULL DEFAULT 0,
  fcurrencyid BIGINT NOT NULL DEFAULT 0,
  fscenarioid BIGINT NOT NULL DEFAULT 0,
  fversionid BIGINT NOT NULL DEFAULT 0,
  faudittrailid BIGINT NOT NULL DEFAULT 0,
  ficid BIGINT NOT NULL DEFAULT 0,
  fctid BIGINT NOT NULL DEFAULT 0,
  fdatatypeid BIGINT NOT NULL DEFAULT 0,
  fprocessid BIGINT NOT NULL DEFAULT 0,
  fmetricid BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid1 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid2 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid3 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid4 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid5 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid6 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid7 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid8 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid9 BIGINT NOT NULL DEFAULT 0,
  fuserdefinedid10 BIGINT NOT NULL DEFAULT 0,
  foccperiodid BIGINT NOT NULL DEFAULT 0,
  focctype VARCHAR(20) NOT NULL DEFAULT ' ',
  fbgmemberjson VARCHAR(2000) NOT NULL DEFAULT ' ',
  fserialtextjson VARCHAR(2000) NOT NULL DEFAULT ' ',
  fentryid VARCHAR(80) NOT NULL DEFAULT ' ',
  frequestid VARCHAR(80) NOT NULL DEFAULT ' ',
  fstatus VARCHAR(20) NOT NULL DEFAULT ' ',
  fwriteofftype VARCHAR(20) NOT NULL DEFAULT ' ',
  frefentryid VARCHAR(80) NOT NULL DEFAULT ' ',
  famount DECIMAL(19,6) NOT NULL DEFAULT 0,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT NOT NULL DEFAULT 0,
  fruleid BIGINT NOT NULL DEFAULT 0,
  frefbizid VARCHAR(80) NOT NULL DEFAULT ' ',
  ftable VARCHAR(80)
);

CREATE TABLE IF NOT EXISTS t_eb_bizruleformulaacc (
  faccountid BIGINT,
  faggtype VARCHAR,
  fbizctrlrangeid BIGINT,
  fdimenstionjsonfix VARCHAR,
  ffunctioninfostr VARCHAR,
  ffunctiontype VARCHAR,
  fid BIGINT,
  fisleft VARCHAR,
  fmaindimensionid BIGINT,
  fmemberid BIGINT,
  fmemberkey VARCHAR,
  fmodel BIGINT,
  fnumber VARCHAR,
  formult VARCHAR,
  fperiodshift VARCHAR,
  fpkid BIGINT,
  fruleid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_bizruleset (
  faccountid BIGINT,
  faggtype VARCHAR,
  fbizctrlrangeid BIGINT,
  fbizmodels VARCHAR,
  fbizrule VARCHAR,
  fdatasetid BIGINT,
  fdescription VARCHAR,
  fdimenstionjsonfix VARCHAR,
  fformulastring VARCHAR,
  ffunctioninfostr VARCHAR,
  ffunctiontype VARCHAR,
  fgroupid BIGINT,
  fid BIGINT,
  findex INT,
  fisleft VARCHAR,
  fleftmemberid BIGINT,
  fmaindimensionid BIGINT,
  fmemberid BIGINT,
  fmemberkey VARCHAR,
  fmetricid BIGINT,
  fmodel BIGINT,
  fname VARCHAR,
  fnumber VARCHAR,
  foffsetsuccessors VARCHAR,
  formult VARCHAR,
  fperiodshift VARCHAR,
  fpkid BIGINT,
  fruleid BIGINT,
  fruletype VARCHAR,
  fruleview VARCHAR,
  fstatus VARCHAR,
  fsuccessors VARCHAR,
  ftemplate BIGINT,
  fusescope VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_businessmodel (
  fdimensionid BIGINT,
  fid BIGINT,
  fmodelid BIGINT,
  fnumber VARCHAR,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_centralappbillentry (
  fid BIGINT,
  freportbillno VARCHAR,
  fseq INT
);

CREATE TABLE IF NOT EXISTS t_eb_controlversionorg (
  fid BIGINT,
  fcontrolversionid BIGINT,
  filter VARCHAR,
  forgrange VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_controlwarningrule (
  fcondition VARCHAR,
  fid BIGINT,
  fwarningsendtype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_cr (
  fid BIGINT,
  fbizid BIGINT,
  fmodelid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_customproperty (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_customproperty_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_custompropertyvalue (
  fid BIGINT,
  fpropertyid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_dataset (
  fbizmodelid BIGINT,
  fid BIGINT,
  fmodel BIGINT,
  fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_datasetdim (
  fdatasetdim VARCHAR,
  fid BIGINT,
  fpkid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_decomposeadjust (
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_decomposeadjustsub (
  fid BIGINT,
  fdecomposetask VARCHAR,
  fentryid BIGINT,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dim_membermap (
  fdesc VARCHAR,
  fid BIGINT,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcdimview VARCHAR,
  fsrcmodel VARCHAR,
  fstatus VARCHAR,
  ftardimview VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dim_membermap_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dim_membermapval (
  fentryid BIGINT,
  fid BIGINT,
  fsrcmembername VARCHAR,
  fsrcmembernumber VARCHAR,
  fstate VARCHAR,
  ftarmembername VARCHAR,
  ftarmembernumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimension (
  fdesc VARCHAR,
  fdseq INT,
  ffieldmapped VARCHAR,
  fid BIGINT,
  fissysdimension VARCHAR,
  fmembermodel VARCHAR,
  fmembertable VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fnumber VARCHAR,
  fshortnumber VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimension_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionview (
  fbaseviewid BIGINT,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fdefaultview VARCHAR,
  fdimensionid BIGINT,
  fid BIGINT,
  flocaleid VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  fparentid BIGINT,
  fpkid BIGINT,
  fsource VARCHAR,
  ftype VARCHAR,
  fusage VARCHAR,
  fviewgroupid BIGINT,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionview_group (
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fdefaultview VARCHAR,
  fdimensionid BIGINT,
  fid BIGINT,
  flocaleid VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  fparentid BIGINT,
  fpkid BIGINT,
  fsource VARCHAR,
  ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionview_group_l (
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fdefaultview VARCHAR,
  fdimensionid BIGINT,
  fid BIGINT,
  flocaleid VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  fparentid BIGINT,
  fpkid VARCHAR,
  fsource VARCHAR,
  ftype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionview_l (
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimmaterulebill (
  faccountdimsionmapid BIGINT,
  faccountfieldextid BIGINT,
  faccountfieldid BIGINT,
  fbillid BIGINT,
  fbussmodelid BIGINT,
  fchangetypedimsionmapid BIGINT,
  fchangetypefield VARCHAR,
  fchangetypefieldextid BIGINT,
  fcurrencydimsionmapid BIGINT,
  fcurrencyfieldextid BIGINT,
  fcurrencyfieldid BIGINT,
  fdetailid BIGINT,
  feffectivetime TIMESTAMP,
  fentrydimsionmapid BIGINT,
  fentryfieldextid BIGINT,
  fentryfieldid BIGINT,
  fid BIGINT,
  finvalidtime TIMESTAMP,
  fisonlycontrolsuit VARCHAR,
  fmetricfield VARCHAR,
  fmodelid BIGINT,
  fnumber VARCHAR,
  fpriority VARCHAR,
  fqfilter VARCHAR,
  fserqfilter VARCHAR,
  fuserdefined1dimsionmapid BIGINT,
  fuserdefined1fieldextid BIGINT,
  fuserdefined1fieldid BIGINT,
  fuserdefined2dimsionmapid BIGINT,
  fuserdefined2fieldextid BIGINT,
  fuserdefined2fieldid BIGINT,
  fuserdefined3dimsionmapid BIGINT,
  fuserdefined3fieldextid BIGINT,
  fuserdefined3fieldid BIGINT,
  fuserdefined4dimsionmapid BIGINT,
  fuserdefined4fieldextid BIGINT,
  fuserdefined4fieldid BIGINT,
  fuserdefined5dimsionmapid BIGINT,
  fuserdefined5fieldextid BIGINT,
  fuserdefined5fieldid BIGINT,
  fuserdefined6dimsionmapid BIGINT,
  fuserdefined6fieldextid BIGINT,
  fuserdefined6fieldid BIGINT,
  fuserdefineddimid1 VARCHAR,
  fuserdefineddimid2 VARCHAR,
  fuserdefineddimid3 VARCHAR,
  fuserdefineddimid4 VARCHAR,
  fuserdefineddimid5 VARCHAR,
  fuserdefineddimid6 VARCHAR,
  fwriteoffschemeid BIGINT,
  fyearfieldid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_dimmaterulegroup (
  fbill BIGINT,
  fdetailid BIGINT,
  fid BIGINT,
  fisdynamicvalue DECIMAL(28,10),
  fisonlycheck VARCHAR,
  fnumber VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimmateruleprc (
  fbasedataid BIGINT,
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_dimmaterulesrc (
  fbasedataid BIGINT,
  fbussmodelid BIGINT,
  fdetailid BIGINT,
  fid BIGINT,
  fmodelid BIGINT,
  foperation VARCHAR,
  found VARCHAR,
  ftype VARCHAR,
  fvaluefield VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_dimmaterulevalue (
  fid BIGINT,
  fdetailid BIGINT,
  foperation VARCHAR,
  formplugin VARCHAR,
  ftype VARCHAR,
  fvaluefield VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_eas (
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_ebtemplate (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_ebtemplate_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_ebtemplatecatalog (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_ebtemplatecatalog_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_examine (
  fdimsetinfo VARCHAR,
  fformula VARCHAR,
  fformulaextend VARCHAR,
  fid BIGINT,
  fmaindimension VARCHAR,
  fmodelid BIGINT,
  formplugin VARCHAR,
  frangediminfo VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_examine_applytemp (
  fid BIGINT,
  failoverval VARCHAR,
  failoverway VARCHAR,
  formplugin VARCHAR,
  formula VARCHAR,
  formulaextend VARCHAR,
  fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_examine_memberscope (
  fdimnumber VARCHAR,
  fentryid BIGINT,
  fid BIGINT,
  fmemberscope VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_examine_temp (
  fid BIGINT,
  failoverval VARCHAR,
  failoverway VARCHAR,
  formplugin VARCHAR,
  formula VARCHAR,
  formulaextend VARCHAR,
  fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_examinecategory (
  fid BIGINT,
  fmodelid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_flowinstance (
  fflowid BIGINT,
  fid BIGINT,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  fstartdate TIMESTAMP,
  fstartor VARCHAR,
  fstatus VARCHAR,
  fversion BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_flownodeinsstatus (
  fcreatedate TIMESTAMP,
  fcreator BIGINT,
  fcurrentnode VARCHAR,
  fdimmember VARCHAR,
  fendinssum INT,
  fflowid BIGINT,
  fid BIGINT,
  finginssum INT,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  fnodekey VARCHAR,
  fnotstartinssum INT,
  fsource VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_flownodeinstance (
  fcreatedate TIMESTAMP,
  fcreator BIGINT,
  fcurrentnode VARCHAR,
  fdimmember VARCHAR,
  fendinssum VARCHAR,
  fflowid BIGINT,
  fid BIGINT,
  finginssum VARCHAR,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  fnodekey VARCHAR,
  fnotstartinssum VARCHAR,
  fsource VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_integration_log (
  fid BIGINT,
  factionid BIGINT,
  fintegrationid BIGINT,
  fstatus VARCHAR,
  fscope VARCHAR,
  flogstr VARCHAR,
  fcreaterfield BIGINT,
  fcreatedatefield TIMESTAMP,
  fmodifydatefield TIMESTAMP,
  fsuccesscount INT,
  ffailcount INT,
  fisynccount INT,
  fdeletedatainfo VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_integration_logdet (
  fid BIGINT,
  fintegrationid BIGINT,
  flogid BIGINT,
  ffailmsg VARCHAR,
  fdatajson VARCHAR,
  fcreatedatefield TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_leafbizruletempdis (
  fbizrule VARCHAR,
  fid BIGINT,
  fstatus VARCHAR,
  ftasklist BIGINT,
  ftemplate BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_localapproveopinion (
  fapprovebill BIGINT,
  fapprovetime TIMESTAMP,
  fapproveuser VARCHAR,
  fentityid BIGINT,
  fid BIGINT,
  fmainjob VARCHAR,
  fopinion VARCHAR,
  fprocessid BIGINT,
  fsubmitentityid BIGINT,
  ftype VARCHAR,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_member_quote (
  fid BIGINT,
  fdimensionnumber VARCHAR,
  fmembernumber VARCHAR,
  fmodelnumber VARCHAR,
  fquotenumber VARCHAR,
  fresource VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_memberquote (
  fdatasetid BIGINT,
  fdimensionid BIGINT,
  fext VARCHAR,
  fid BIGINT,
  finalresourcemap VARCHAR,
  fmemberid BIGINT,
  fmodelid BIGINT,
  fquoteid BIGINT,
  frange VARCHAR,
  fshownumber VARCHAR,
  fsourcetype VARCHAR,
  fstatus VARCHAR,
  ftype VARCHAR,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (
  fdimensionid BIGINT,
  fext VARCHAR,
  fid BIGINT,
  finalresourcemap VARCHAR,
  fmemberid BIGINT,
  fmodelid BIGINT,
  fquoteid BIGINT,
  frange VARCHAR,
  fsourceid BIGINT,
  fsourcetype VARCHAR,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_model (
  fdatasource VARCHAR,
  fdesc VARCHAR,
  fdimnumber VARCHAR,
  fentryid BIGINT,
  fformula VARCHAR,
  fformulaextend VARCHAR,
  fid BIGINT,
  fmemberid BIGINT,
  fmemberscope VARCHAR,
  fmodelid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  frangediminfo VARCHAR,
  freporttype VARCHAR,
  fshownumber VARCHAR,
  fsource VARCHAR,
  fsrcmodel VARCHAR,
  fversionnumber VARCHAR,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_model_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_modelupload_log (
  fid BIGINT,
  fcreatedatefield TIMESTAMP,
  fmodelupload BIGINT,
  forg VARCHAR,
  fstatus VARCHAR,
  fsuccesscount INT,
  ffailcount INT,
  fcreaterfield BIGINT,
  fbp VARCHAR,
  fsrcversion VARCHAR,
  ftarversion VARCHAR,
  ftransferinfo VARCHAR,
  ffailmsg VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_multidimmemrel_d (
  fdimension VARCHAR,
  fid BIGINT,
  fmemberid BIGINT,
  fmembernum VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_multidimmemrelation (
  fid BIGINT,
  fmodelid BIGINT,
  frelationid BIGINT,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_offsetrule (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_offsetrule_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_offsetrulecatalog (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_offsetrulecatalog_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_periodvariable (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_periodvariable_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_predict_result (
  fid BIGINT,
  fdimhash BIGINT,
  freason VARCHAR,
  frecordid BIGINT,
  frequestid VARCHAR,
  fstatus VARCHAR,
  fname VARCHAR,
  fentity VARCHAR,
  faccount VARCHAR,
  fmembers VARCHAR,
  fdimview VARCHAR,
  fdataunit VARCHAR,
  fperiodtype BIGINT,
  fmetric VARCHAR,
  fpredindex VARCHAR,
  fpreddata VARCHAR,
  ffitdata VARCHAR,
  fsampleindex VARCHAR,
  fsampledata VARCHAR,
  fconfidencemin VARCHAR,
  fconfidencemax VARCHAR,
  fcorr VARCHAR,
  fautowrite VARCHAR,
  ffactorname VARCHAR,
  fmodifierid BIGINT,
  fmodifydate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_recipientmapentry (
  fbasedataid BIGINT,
  fbgorgview VARCHAR,
  fentryid BIGINT,
  fid BIGINT,
  forg BIGINT,
  forgtypeitem VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_recipientmapperson (
  fbasedataid BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_recipientmapping (
  fbasedataid BIGINT,
  fid BIGINT,
  fisdefault VARCHAR,
  forgtype VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_reportprocess (
  fapprovebill BIGINT,
  fdatatype BIGINT,
  fentity BIGINT,
  fid BIGINT,
  fmodel BIGINT,
  fmodifier BIGINT,
  formplugin VARCHAR,
  fperiod BIGINT,
  fsource VARCHAR,
  fstatus VARCHAR,
  fsubmitdate TIMESTAMP,
  fsubmitentity VARCHAR,
  fsubmituser VARCHAR,
  ftemplate BIGINT,
  fversion BIGINT,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_rows (
  fbillnumber VARCHAR,
  fbilltype VARCHAR,
  fbizplantabkey VARCHAR,
  fbusplandetail VARCHAR,
  fcombinedimension VARCHAR,
  fcreatedate TIMESTAMP,
  fcreator BIGINT,
  fdatatype BIGINT,
  fdetailid BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  frowindex INT,
  fsubdata VARCHAR,
  ftemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_rpa_scheme (
  fid BIGINT,
  fname VARCHAR,
  fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rpa_scheme_entity (
  fentity BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fseq INT
);

CREATE TABLE IF NOT EXISTS t_eb_rpa_scheme_template (
  fentryid BIGINT,
  fid BIGINT,
  fseq INT,
  ftemplate BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_rptscheme (
  fdesc VARCHAR,
  fid BIGINT,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rptscheme_l (
  fid BIGINT,
  fname VARCHAR,
  fpkid VARCHAR,
  flocaleid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rule_error_log (
  fid BIGINT,
  fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_rule_instance (
  fid BIGINT,
  fcreatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_rule_instance_detail (
  fid BIGINT,
  fcreatetime TIMESTAMP,
  flogid BIGINT,
  fpushstatus VARCHAR,
  frule VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rulebatch (
  fbizctrlrange VARCHAR,
  fdataset BIGINT,
  fid BIGINT,
  fmodel BIGINT,
  fnumber VARCHAR,
  frulebatch VARCHAR,
  fruletemplate VARCHAR,
  fruleview VARCHAR,
  fscope VARCHAR,
  function VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rulebatchrelation (
  fbizctrlrange VARCHAR,
  fdataset BIGINT,
  fid BIGINT,
  fmodel BIGINT,
  fnumber VARCHAR,
  frulebatch VARCHAR,
  fruletemplate VARCHAR,
  fscope VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_rulefunction (
  ffunctioninfostr VARCHAR,
  ffunctiontype VARCHAR,
  fid BIGINT,
  fmodel BIGINT,
  formult VARCHAR,
  fruleid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_schemeassign (
  fid BIGINT,
  fschemeid BIGINT,
  fyearid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_schemevariable (
  fdimension BIGINT,
  fid BIGINT,
  fseq INT,
  fvariable BIGINT,
  fvariablejsontext VARCHAR,
  fvariablenumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_sharedimdataentry (
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_sharedimension (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_sharedimension_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_sharedimensiondata (
  fid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofaccount (
  fdesc VARCHAR,
  fid BIGINT,
  fisleaf VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofaccount_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofaudittrial (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofaudittrial_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofbill (
  fdetailid BIGINT,
  fid BIGINT,
  fnumber VARCHAR,
  fparentid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofbperiod (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofbperiod_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (
  faggoprt VARCHAR,
  fchangeway VARCHAR,
  fcopyfrom VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fcurrencyid BIGINT,
  fdatatype BIGINT,
  fdescription VARCHAR,
  fdimensionid BIGINT,
  fdisable VARCHAR,
  fdisabledate TIMESTAMP,
  fdisablerid BIGINT,
  feffdate TIMESTAMP,
  fenable VARCHAR,
  fexecutor BIGINT,
  fexpdate TIMESTAMP,
  fformula VARCHAR,
  fformulaname VARCHAR,
  fid BIGINT,
  fisexchangerate DECIMAL(28,10),
  fisinnerorg VARCHAR,
  fisleaf VARCHAR,
  fisoffsetentry VARCHAR,
  fisouterorg VARCHAR,
  fisperioddistribution VARCHAR,
  fisseq INT,
  flevel INT,
  flocaleid VARCHAR,
  flongnumber VARCHAR,
  fmasterid BIGINT,
  fmembersource VARCHAR,
  fmergernode VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  foffsetsource VARCHAR,
  forgcode VARCHAR,
  fowner VARCHAR,
  fparentid BIGINT DEFAULT 0,
  fpkid BIGINT,
  fschemeid BIGINT,
  fseq INT,
  fshownumber VARCHAR,
  fsimplename VARCHAR,
  fstatus VARCHAR,
  fstoragetype VARCHAR,
  fsyncdate TIMESTAMP,
  fsyncstatus VARCHAR,
  fvalue DECIMAL(28,10),
  fviewid BIGINT DEFAULT 0,
  fy VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofchangetype_l (
  fid BIGINT,
  fdisable VARCHAR,
  fenable VARCHAR,
  flevel INT,
  fname VARCHAR,
  fnumber VARCHAR,
  fpkid VARCHAR,
  flocaleid VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofcurrency (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofcurrency_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofdatetype (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofdatetype_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofdefined (
  faggoprt VARCHAR,
  fchangeway VARCHAR,
  fcopyfrom VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fcurrencyid BIGINT,
  fdatatype BIGINT,
  fdesc VARCHAR,
  fdescription VARCHAR,
  fdimensionid BIGINT,
  fdisable VARCHAR,
  fdisabledate TIMESTAMP,
  fdisablerid BIGINT,
  feffdate TIMESTAMP,
  fenable VARCHAR,
  fexecutor BIGINT,
  fexpdate TIMESTAMP,
  fformula VARCHAR,
  fformulaname VARCHAR,
  fid BIGINT,
  fisexchangerate DECIMAL(28,10),
  fisinnerorg VARCHAR,
  fisleaf VARCHAR,
  fisoffsetentry VARCHAR,
  fisouterorg VARCHAR,
  fisperioddistribution VARCHAR,
  fisseq INT,
  flevel INT,
  flocaleid VARCHAR,
  flongnumber VARCHAR,
  fmasterid BIGINT,
  fmembersource VARCHAR,
  fmergernode VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  foffsetsource VARCHAR,
  forgcode VARCHAR,
  fowner VARCHAR,
  fparentid BIGINT,
  fpkid BIGINT,
  fschemeid BIGINT,
  fseq INT,
  fshownumber VARCHAR,
  fsimplename VARCHAR,
  fsrcmodel VARCHAR,
  fstatus VARCHAR,
  fstoragetype VARCHAR,
  fsyncdate TIMESTAMP,
  fsyncstatus VARCHAR,
  fvalue DECIMAL(28,10),
  fviewid BIGINT,
  fy VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofdefined_l (
  fid BIGINT,
  fpkid VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofent (
  faggoprt VARCHAR,
  fchangeway VARCHAR,
  fcopyfrom VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fcurrencyid BIGINT,
  fdatatype BIGINT,
  fdesc VARCHAR,
  fdescription VARCHAR,
  fdimensionid BIGINT,
  fdisable VARCHAR,
  fdisabledate TIMESTAMP,
  fdisablerid BIGINT,
  fdseq INT,
  feffdate TIMESTAMP,
  fenable VARCHAR,
  fexecutor BIGINT,
  fexpdate TIMESTAMP,
  fformula VARCHAR,
  fformulaname VARCHAR,
  fid BIGINT,
  fisexchangerate DECIMAL(28,10),
  fisinnerorg VARCHAR,
  fisleaf VARCHAR,
  fisoffsetentry VARCHAR,
  fisouterorg VARCHAR,
  fisperioddistribution VARCHAR,
  fisseq INT,
  flevel INT,
  flocaleid VARCHAR,
  flongnumber VARCHAR,
  fmasterid BIGINT,
  fmemberid BIGINT,
  fmembersource VARCHAR,
  fmergernode VARCHAR,
  fmodelid BIGINT,
  fmodifier BIGINT,
  fmodifierid BIGINT,
  fmodifydate TIMESTAMP,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  foffsetsource VARCHAR,
  forgcode VARCHAR,
  fowner VARCHAR,
  fparentid BIGINT,
  fpkid BIGINT,
  frefview VARCHAR,
  fschemeid BIGINT,
  fseq INT,
  fshowchildren VARCHAR,
  fshownumber VARCHAR,
  fshowself VARCHAR,
  fsimplename VARCHAR,
  fsrcmodel VARCHAR,
  fstatus VARCHAR,
  fstoragetype VARCHAR,
  fsyncdate TIMESTAMP,
  fsyncstatus VARCHAR,
  fvalue DECIMAL(28,10),
  fviewid BIGINT,
  fy VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofent_l (
  fid BIGINT,
  fpkid VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structoffy (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structoffy_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structoficentity (
  faggoprt VARCHAR,
  fchangeway VARCHAR,
  fcopyfrom VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fcurrencyid BIGINT,
  fdatatype BIGINT,
  fdesc VARCHAR,
  fdescription VARCHAR,
  fdimensionid BIGINT,
  fdisable VARCHAR,
  fdisabledate TIMESTAMP,
  fdisablerid BIGINT,
  feffdate TIMESTAMP,
  fenable VARCHAR,
  fexecutor BIGINT,
  fexpdate TIMESTAMP,
  fformula VARCHAR,
  fformulaname VARCHAR,
  fid BIGINT,
  fisexchangerate DECIMAL(28,10),
  fisinnerorg VARCHAR,
  fisleaf VARCHAR,
  fisoffsetentry VARCHAR,
  fisouterorg VARCHAR,
  fisperioddistribution VARCHAR,
  fisseq INT,
  flevel INT,
  flocaleid VARCHAR,
  flongnumber VARCHAR,
  fmasterid BIGINT,
  fmembersource VARCHAR,
  fmergernode VARCHAR,
  fmodelid BIGINT,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  foffsetsource VARCHAR,
  forgcode VARCHAR,
  fowner VARCHAR,
  fparentid BIGINT,
  fpkid BIGINT,
  fschemeid BIGINT,
  fseq INT,
  fshownumber VARCHAR,
  fsimplename VARCHAR,
  fsrcmodel VARCHAR,
  fstatus VARCHAR,
  fstoragetype VARCHAR,
  fsyncdate TIMESTAMP,
  fsyncstatus VARCHAR,
  fvalue DECIMAL(28,10),
  fviewid BIGINT,
  fy VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structoficentity_l (
  fid BIGINT,
  fpkid VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofmetric (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofmetric_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofperiod (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofperiod_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofprocess (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofprocess_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofscene (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofscene_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_structofversion (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR,
  fy VARCHAR,
  fnumber VARCHAR,
  fshownumber VARCHAR,
  fdimensionid BIGINT,
  faggoprt VARCHAR,
  flevel INT,
  fseq INT,
  flongnumber VARCHAR,
  fisleaf VARCHAR,
  fmembersource VARCHAR,
  fparentid BIGINT,
  fenable VARCHAR,
  fdisable VARCHAR,
  fcreatetime TIMESTAMP,
  fcreatorid BIGINT,
  fmodifytime TIMESTAMP,
  fmodifierid BIGINT,
  fstatus VARCHAR,
  fsyncstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fdescription VARCHAR,
  fdisablerid BIGINT,
  fdisabledate TIMESTAMP,
  fmasterid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofversion_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_task (
  fapprovaltypeid BIGINT,
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgid BIGINT,
  forgviewid BIGINT,
  ftaskid BIGINT,
  ftasklistid BIGINT,
  ftemplateid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_task_l (
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgviewid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskfloweventlog (
  fid BIGINT,
  feventkey VARCHAR,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_tasklist (
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  fmodelid BIGINT,
  fmodifydate TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  forgviewid BIGINT,
  fversionid BIGINT,
  fyearid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_tasklist_l (
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgviewid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskproces_executors (
  fbasedataid BIGINT,
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgviewid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskprocess (
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgid BIGINT,
  forgviewid BIGINT,
  ftaskid BIGINT,
  ftasklistid BIGINT,
  ftemplateid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskprosupervisor (
  fbizmodelid BIGINT,
  fcreatedate TIMESTAMP,
  fdatetypeid BIGINT,
  fid BIGINT,
  fisclosed VARCHAR,
  fname VARCHAR,
  fnumber VARCHAR,
  forgviewid BIGINT,
  fsupervisorid BIGINT,
  fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskreftemplate (
  fentryid BIGINT,
  fid BIGINT,
  fseq INT,
  ftasklistid BIGINT,
  ftemplateid BIGINT,
  ftemplatetype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_taskvariableset (
  fdimension BIGINT,
  fid BIGINT,
  fseq INT,
  fvariable BIGINT,
  fvariablejsontext VARCHAR,
  fvariablenumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_template (
  fdesc VARCHAR,
  fid BIGINT,
  fmodelid BIGINT,
  fname VARCHAR,
  fnumber VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_template_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_templatecatalog (
  fid BIGINT,
  fdesc VARCHAR,
  fmodelid BIGINT,
  fname VARCHAR,
  fsrcmodel VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_templatecatalog_l (
  fpkid VARCHAR,
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_templatedimview (
  fid BIGINT,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_templateorg (
  fid BIGINT,
  forgid BIGINT,
  forgrange VARCHAR,
  fschemeid BIGINT,
  ftemplateid BIGINT,
  ftemplatetype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_varvaluserrecord (
  fid BIGINT,
  fsourceid BIGINT,
  fvarid BIGINT,
  fvarvalid BIGINT,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_viewentry (
  fdimensionid BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fmodelid BIGINT,
  fviewgroupid BIGINT,
  fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_viewmember (
  faggoprt VARCHAR,
  fdesc VARCHAR,
  fdimensionid BIGINT,
  fdisable VARCHAR,
  fdseq INT,
  fenable VARCHAR,
  fid BIGINT,
  fisinnerorg VARCHAR,
  fisleaf VARCHAR,
  fisoffsetentry VARCHAR,
  fisouterorg VARCHAR,
  flevel INT,
  flocaleid VARCHAR,
  flongnumber VARCHAR,
  fmemberid BIGINT,
  fmembersource VARCHAR,
  fmergernode VARCHAR,
  fmodelid BIGINT,
  fmodifier BIGINT,
  fmodifydate TIMESTAMP,
  fname VARCHAR,
  fnumber VARCHAR,
  fparentid BIGINT DEFAULT 0,
  fpkid BIGINT,
  frefview VARCHAR,
  fshowchildren VARCHAR,
  fshownumber VARCHAR,
  fshowself VARCHAR,
  fsimplename VARCHAR,
  fsource VARCHAR,
  fsrcmodel VARCHAR,
  fstatus VARCHAR,
  fsyncdate TIMESTAMP,
  fsyncstatus VARCHAR,
  fviewid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_eb_viewmember_l (
  fdimensionid BIGINT,
  fid BIGINT,
  flevel INT,
  flocaleid VARCHAR,
  fmemberid BIGINT,
  fmodelid BIGINT,
  fname VARCHAR,
  fpkid VARCHAR,
  fsimplename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningentity (
  fentity BIGINT,
  fid BIGINT,
  fisexclude VARCHAR,
  frange VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningreceiver (
  fbasedataid BIGINT,
  fid BIGINT,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningscheme (
  fbasedataid BIGINT,
  fbusinessmodel VARCHAR,
  fcondition VARCHAR,
  fdimension BIGINT,
  fentity BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fisexclude VARCHAR,
  fmember BIGINT,
  fmodel BIGINT,
  fnumber VARCHAR,
  fprecision VARCHAR,
  frange VARCHAR,
  fscope VARCHAR,
  fstatus VARCHAR,
  funit VARCHAR,
  fwarningsendtype VARCHAR,
  fwarnningmsg VARCHAR,
  fwarnningmsglang VARCHAR,
  fwarnningrule VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningscheme_l (
  fid BIGINT,
  flocaleid VARCHAR,
  fwarnningmsg VARCHAR,
  fwarnningmsglang VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningtarget (
  fdimension BIGINT,
  fentryid BIGINT,
  fid BIGINT,
  fmember BIGINT,
  fscope VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_eb_warnningtargetentity (
  fdimension BIGINT,
  fdimensiontreemodel VARCHAR,
  fentryid BIGINT,
  fid BIGINT,
  fmember BIGINT,
  fscope VARCHAR,
  fstatus VARCHAR
);

CREATE TABLE IF NOT EXISTS t_epbs_datasource (
  faccountid VARCHAR,
  fid BIGINT,
  fname VARCHAR,
  fnumber VARCHAR,
  fpassword VARCHAR,
  fport VARCHAR,
  fserveraddress VARCHAR,
  fusername VARCHAR
);

CREATE TABLE IF NOT EXISTS t_epbs_param_set (
  fid BIGINT,
  fmodelid BIGINT,
  fnumber VARCHAR,
  fparams VARCHAR
);

CREATE TABLE IF NOT EXISTS t_epbs_preset_param (
  fid BIGINT,
  fmodelid BIGINT,
  fnumber VARCHAR,
  fparams VARCHAR
);

CREATE TABLE IF NOT EXISTS t_mbg_mbgdim (
  fid BIGINT,
  freffield VARCHAR,
  fsrcnumber VARCHAR,
  f2 VARCHAR
);

CREATE TABLE IF NOT EXISTS t_mbg_scenario (
  fid BIGINT,
  fnumber VARCHAR,
  fscenarioid VARCHAR,
  f2 VARCHAR,
  fcurrency BIGINT,
  forgunit VARCHAR,
  fperiod BIGINT,
  fscenario VARCHAR,
  fversion BIGINT,
  fyear INT
);

CREATE TABLE IF NOT EXISTS t_mbg_version (
  fid BIGINT,
  fnumber VARCHAR,
  fversionid VARCHAR,
  f2 VARCHAR,
  fcurrency BIGINT,
  forgunit VARCHAR,
  fperiod BIGINT,
  fscenario VARCHAR,
  fversion BIGINT,
  fyear INT
);

CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (
  fid BIGINT,
  fappid VARCHAR,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_meta_bizapp (
  fbizcloudid BIGINT,
  fid BIGINT,
  fnumber VARCHAR
);

CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_meta_menuruntime (
  fappid VARCHAR,
  fformid VARCHAR,
  fid BIGINT,
  fparamtype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (
  fid BIGINT,
  flocaleid VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_org_baseunit (
  fid BIGINT,
  fnumber VARCHAR,
  f2 VARCHAR,
  fcurrency BIGINT,
  forgunit VARCHAR,
  fperiod BIGINT,
  fscenario VARCHAR,
  fversion BIGINT,
  fyear INT
);
