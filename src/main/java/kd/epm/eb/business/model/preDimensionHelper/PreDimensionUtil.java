/*
 * Builds the dimension records and member trees of a model from bundled XML and XLSX resources,
 * then runs the preset steps that follow saving the model. resolveDimemTrees fills the
 * attribute-value mapping, then, for each dimension number, sets the resource paths, runs
 * resolveDimension and builds one root tree. The Account dimension is read from a spreadsheet by
 * resolveDimemXlsxTree and every other dimension from XML by createTrees and initNode. Every tree
 * node is a deserialized copy of the prototype in protypeModel, carrying the current dimension and
 * model. afterModelSaveBGMD takes the built roots and initialises and saves each one before
 * running the app-specific presets.
 */
package kd.epm.eb.business.model.preDimensionHelper;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.business.DimensionView.ApplicationScenarioPreset;
import kd.epm.eb.business.DimensionView.DimensionViewGroupPreset;
import kd.epm.eb.business.DimensionView.DimensionViewPreset;
import kd.epm.eb.business.DimensionView.ViewMemberPreset;
import kd.epm.eb.business.dataset.BizModelPreset;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.BizRuleCatalogServiceHelper;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.interfaces.IInitSpecialTree;
import kd.epm.eb.model.interfaces.ISaveTreeAndOlap;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.serviceHelper.TemplateCatalogServiceHelper;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 本类的解析就是将xml按照原来的解析规则构造出复杂对象
 */
public class PreDimensionUtil {

    /**
     * Model record; its "reporttype" decides which XML members are skipped and its "id" is passed
     * to the presets.
     */
    private DynamicObject model;
    /**
     * Overwritten by resolveDimension with each parsed dimension's number; resolveDimemXlsxTree
     * uses it to pick the prototype tree.
     */
    private String dimensionnumber;

    /**
     * Resource paths of the dimension being parsed; resolveDimemTrees resets both for each
     * dimension number before any parsing.
     */
    private String xlsxpath;
    private String xmlpath;

    /**
     * Result of Dimension.initToDyna for the current dimension, attached to every tree node built
     * afterwards by getTreeModel.
     */
    private Object dimension;

    private ApplicationTypeEnum app;

    /**
     * Attribute name to (raw value to stored value) lookup from resolveMapping; it must be filled
     * before any dimension or tree is parsed.
     */
    private Map<String, Map<String, String>> map;


    /**
     * Dimension numbers to build; resolveDimemTrees appends the app-specific ones to this list in
     * place.
     */
    private List<String> dimensionNums = new ArrayList<>();

    /**
     * 初始化方法，包含基本维度
     *
     * @param model 模型
     * @param app   应用
     */
    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app) {
        this.model = model;
        this.app = app;
        // Eight base dimensions; the app-specific dimensions are appended later by
        // resolveDimemTrees.
        dimensionNums = Lists.newArrayList(
                new String[]{
                        SysDimensionEnum.Account.getNumber(),
                        SysDimensionEnum.AuditTrail.getNumber(),
                        SysDimensionEnum.ChangeType.getNumber(),
                        SysDimensionEnum.Currency.getNumber(),
                        SysDimensionEnum.DataType.getNumber(),
                        SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.InternalCompany.getNumber(),
                        SysDimensionEnum.Version.getNumber()
                }
        );
    }

    /**
     * 初始化方法
     *
     * @param model              模型
     * @param app                应用
     * @param needBaseDimensions 是否需要基本维度
     */
    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app, Boolean needBaseDimensions) {
        this.model = model;
        this.app = app;
        // With false the list stays empty, so only the app-specific dimensions are built; a null
        // argument fails on unboxing.
        if (needBaseDimensions) {
            dimensionNums = Lists.newArrayList(
                    new String[]{
                            SysDimensionEnum.Account.getNumber(),
                            SysDimensionEnum.AuditTrail.getNumber(),
                            SysDimensionEnum.ChangeType.getNumber(),
                            SysDimensionEnum.Currency.getNumber(),
                            SysDimensionEnum.DataType.getNumber(),
                            SysDimensionEnum.Entity.getNumber(),
                            SysDimensionEnum.InternalCompany.getNumber(),
                            SysDimensionEnum.Version.getNumber()
                    }
            );
        }
    }


    /**
     * 指定维度及xml路径的初始化方法
     *
     * @param model           模型
     * @param dimensionnumber 维度编码
     * @param xmlpath         xml路径
     * @param app             应用
     */
    public PreDimensionUtil(DynamicObject model, String dimensionnumber, String xmlpath, ApplicationTypeEnum app) {
        // This constructor leaves dimensionNums empty, so resolveDimemTrees builds only the
        // app-specific dimensions.
        this.model = model;
        this.dimensionnumber = dimensionnumber;
        this.xmlpath = xmlpath;
        this.app = app;
    }

    /**
     * 原型多维对象的序列化串
     */
    private String protypeModel = null;

    /**
     * 获取维度的所有树形对象
     *
     * @return 返回生成的维度的所有树形对象
     */
    public List<IDimensionComponent> resolveDimemTrees() {

        // The numbers are appended on each call, so a second call on the same instance adds them
        // again and builds those dimensions twice.
        if (ApplicationTypeEnum.BGMD == app) {
            dimensionNums.add(SysDimensionEnum.BudgetPeriod.getNumber());
            dimensionNums.add(SysDimensionEnum.Metric.getNumber());
        } else {
            dimensionNums.add(SysDimensionEnum.Year.getNumber());
            dimensionNums.add(SysDimensionEnum.Period.getNumber());
            dimensionNums.add(SysDimensionEnum.Process.getNumber());
            dimensionNums.add(SysDimensionEnum.Scenario.getNumber());
        }

        List<IDimensionComponent> roots = new ArrayList<>();

        try {

            // 获取所有的属性映射关系map
            this.map = this.resolveMapping();

            // Order per dimension matters: the paths must be set before resolveDimension, and
            // resolveDimension must run first because it sets the dimension object and number that
            // the tree nodes copy.
            for (String e : this.dimensionNums) {

                String address = DimensionXmlFactory.getXmlName(e, this.app);
                String xlsxaddress = DimensionXmlFactory.getXlsxName(e, this.app);
                this.xlsxpath = xlsxaddress;
                this.xmlpath = address;

                // 解析维度对象
                this.resolveDimension();

                // Only Account comes from the spreadsheet; resolveDimemXlsxTree stores its own
                // prototype, while every other branch serializes the factory's tree model here
                // first.
                if ("Account".equals(e)) {
                    IDimensionComponent root = resolveDimemXlsxTree();
                    roots.add(root);
                } else {
                    //维度成员树
                    AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(e);
                    // 记录下原型对象的二进制串
                    this.protypeModel = ObjectSerialUtil.toByteSerialized(treemodel);

                    // createTrees and getTreeModel deserialize protypeModel, so it must hold this
                    // dimension's prototype before this call.
                    IDimensionComponent root = createTrees();
                    roots.add(root);

                }
            }

            return roots;
        } catch (Exception e) {
            // A null message becomes empty so that the stack-trace fallback below is used.
            String message1 = (e.getMessage() == null) ? "" : e.getMessage();
            StringBuilder message = new StringBuilder(message1);
            // With no message, each stack frame's file, class, method and line is appended
            // instead, so the raised business error still says where parsing failed.
            if (message.length() == 0) {
                StackTraceElement[] traces = e.getStackTrace();
                for (StackTraceElement trace : traces) {
                    message.append("\r\n").append(trace.getFileName()).append(' ')
                            .append(trace.getClassName()).append(' ').append(trace.getMethodName()).append(' ')
                            .append(trace.getLineNumber()).append("\r\n");
                }
            }
            // Any failure in mapping, XML, XLSX or reflection is wrapped in one localized business
            // exception carrying the text built above.
            throw new KDBizException(ResManager.loadResFormat("读取xml或者构造树形对象错误 %s", "PreDimensionUtil_0", "epm-eb-cube", message));
        }
    }

    /**
     * Each root must implement both IInitSpecialTree and ISaveTreeAndOlap, or the cast fails;
     * special trees are initialised before each tree is saved. The BGMD steps then run in a fixed
     * order because later steps take earlier results: the scenario ids and the view map feed the
     * view-group, view-member and business-model presets.
     */
    public void afterModelSaveBGMD(List<IDimensionComponent> dimemtrees, boolean isBgmdModelSave) {
        //维度中事件保存后回调
        for (IDimensionComponent dc : dimemtrees) {
            //特殊树类型初始化
            ((IInitSpecialTree) dc).initSpecialTrees();
            //树保存
            ((ISaveTreeAndOlap) dc).actionSaveTreeMemAndOlap();
        }

        //创建默认视图
        if (ApplicationTypeEnum.BGMD == app) {
            //模板目录初始化
            TemplateCatalogServiceHelper.setDefaultRootNode(this.model, false);
            //场景和维度视图类型预设值
            List<Long> ids = ApplicationScenarioPreset.presetData(this.model.getString("id"));
            //维度视图预设值
            Map<Long, Long> viewMap = DimensionViewPreset.presetData(this.model.getString("id"));
            //维度视图组预设值
            Map<Long, Long> viewGroupMap = new HashMap<>(16);
            // When not saving a BGMD model, the view-group map stays empty and the view members
            // are not preset, but BizModelPreset still runs with the empty map.
            if (isBgmdModelSave) {
                viewGroupMap = DimensionViewGroupPreset.presetData(this.model.getString("id"), viewMap);
                //视图成员预设值
                ViewMemberPreset.presetData(this.model.getString("id"), viewMap);
            }
            //变动类型默认成员
            DimensionViewPreset.setChangeTypePresetData(this.model.getLong("id"));
            //预算体系预设值
            BizModelPreset.presetData(this.model.getString("id"), ids, viewMap, viewGroupMap, isBgmdModelSave);
            //初始化默认一个数据模型
            DataSetServiceHelper.createDefault(this.model);

        } else if (ApplicationTypeEnum.EB == app) {
            //初始化模板目录
            TemplateCatalogServiceHelper.setDefaultRootNode(this.model, true);
            // Apps other than BGMD and EB get no catalog or preset initialisation here.
            BizRuleCatalogServiceHelper.setDefaultNode(this.model, app);

        }

    }

    /**
     * 创建树和根树对象
     *
     * @return 返回根树对象
     * @throws Exception 异常
     */
    private IDimensionComponent createTrees() throws Exception {
        // Reads the XML at xmlpath and returns a fresh root copy; if the document has no
        // "membertree" element, the root is returned with only its dimension and model set.
        InputStream inputStream = null;
        try {
            SAXReader reader = new SAXReader();
            inputStream = this.getClass().getResourceAsStream(this.xmlpath);
            //加载xml的输入流和SXReader对象创建Document对象
            Document document = reader.read(inputStream);
            //创建根节点对象
            Element node = document.getRootElement();
            // The membertree element is a direct child of the document root, which is how initNode
            // recognises it as the tree root.
            Element rootElement = node.element("membertree");
            AbstractDimensionMemTree roottreemodel = getTreeModel();
            // A new empty map is passed so that parent lookups see only the nodes of this
            // dimension.
            if (rootElement != null) {
                initNode(rootElement, roottreemodel, new HashMap<>());
            }
            return roottreemodel;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    /**
     * 初始化所有树节点
     *
     * @param rootElement 当前节点
     * @param MemTree     当前节点对象
     * @param alltrees    所有成员树节点
     * @throws Exception 异常
     */
    private void initNode(Element rootElement, AbstractDimensionMemTree MemTree, Map<String, AbstractDimensionMemTree> alltrees) throws Exception {

        // 如果父亲节点是root,说明是根节点
        if (rootElement.getParent().isRootElement()) {
            // Only the membertree element is a direct child of the document root, so its
            // attributes go onto the passed root object; recursive calls pass null because their
            // elements never match here.
            this.setDimensionTreeValue(rootElement, MemTree, null);
            // Keys are the localized name plus the number, and the parent lookup below rebuilds
            // the same key from the parent element's attributes.
            alltrees.put(MemTree.getName() + MemTree.getNumber(), MemTree);
        }

        // 获取子节点迭代器
        for (Iterator it = rootElement.elementIterator(); it.hasNext(); ) {
            Element element = (Element) it.next();

            String number = element.attribute("number").getValue();
            String reportType = this.model.getString("reporttype");
            // For reports of type BG, the RollBudget, BOP and EndingBalance members are skipped
            // together with their whole subtree, since the recursion below is never reached for
            // them.
            if (ApplicationTypeEnum.BG.getIndex().equals(reportType) && "RollBudget".equals(number)) {
                continue;
            } else if (ApplicationTypeEnum.BG.getIndex().equals(reportType) && ("BOP".equals(number) || "EndingBalance".equals(number))) {
                continue;
            }

            // Each member gets its own deserialized copy of the prototype, so nodes share no
            // state.
            AbstractDimensionMemTree benshen = getTreeModel();

            Element parentelement = element.getParent();

            // The resource id is the path without its first character, with '/' turned into '.',
            // plus the parent number; for example "/a/b.xml" and number "P" give "a.b.xml.P".
            StringBuilder resourceID = new StringBuilder(xmlpath.substring(1, xmlpath.length()).replace('/', '.'));
            resourceID.append('.').append(parentelement.attribute("number").getValue());
            StringBuilder parent_key = new StringBuilder(getResName(parentelement.attribute("name").getValue(), resourceID.toString()));
            parent_key.append(parentelement.attribute("number").getValue());
            // The parent must have been registered before its children; document order guarantees
            // this because each node is stored before the recursion into it. The key only matches
            // when the parent's name was not remapped through the value mapping.
            AbstractDimensionMemTree parent = alltrees.get(parent_key.toString());

            // Fills the node and links it under the parent; a null parent (key not found) makes it
            // a stand-alone root with longnumber equal to its number.
            setDimensionTreeValue(element, benshen, parent);
            alltrees.put(benshen.getName() + benshen.getNumber(), benshen);
            // 递归遍历子节点
            this.initNode(element, null, alltrees);
        }
    }

    /**
     * 给指定树对象设置值
     *
     * @param element 当前xml节点
     * @param ziji    当前树形节点对象
     * @param parent  父亲节点对象
     */
    private void setDimensionTreeValue(Element element, AbstractDimensionMemTree ziji, AbstractDimensionMemTree parent) throws Exception {

        // Fields are collected from the runtime class up to Object; with a duplicate name the
        // superclass field is put last and so wins.
        Map<String, Field> fileds = new HashMap<>();
        for (Class<?> clazz = ziji.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            Field[] classfields = clazz.getDeclaredFields();
            for (Field field : classfields) {
                fileds.put(field.getName(), field);
            }
        }
        // Stays empty until the number attribute is seen, so a name attribute that precedes number
        // gets an empty resource id.
        String resourceID = "";
        for (Object o : element.attributes()) {
            Attribute attribute = (Attribute) o;
            String fieldName = attribute.getName();

            // Same id scheme as initNode: the XML path without its first character, dots for
            // slashes, then the member number.
            if ("number".equals(fieldName)) {
                resourceID = this.xmlpath.substring(1).replace('/', '.') + "." + attribute.getText();
            }

            // A mapped attribute's value is looked up in its table; a text with no entry becomes
            // null.
            Map<String, String> chidMap = this.map.get(fieldName);
            // Attribute names must match a declared field name of the tree class, because the
            // value is written to that field by reflection.
            Field field = fileds.get(fieldName);
            ReflectionUtils.makeAccessible(field);
            // 映射值处理
            if (chidMap != null) {
                // For a mapped name attribute, the mapped value is what gets localized, and
                // nameKey records the resource id.
                String value = chidMap.get(attribute.getText());
                // 名字要国际化处理
                if ("name".equals(fieldName)) {

                    value = getResName(value, resourceID);
                    Field keyField = fileds.get("nameKey");
                    if (keyField != null) {
                        ReflectionUtils.makeAccessible(keyField);
                        keyField.set(ziji, resourceID);
                    }
                }
                // Writes the value after mapping and, for name, localization.
                field.set(ziji, value);
            } else {

                // 名字要国际化处理
                if ("name".equals(fieldName)) {
                    field.set(ziji, getResName(attribute.getText(), resourceID));
                    Field keyField = fileds.get("nameKey");
                    if (keyField != null) {
                        ReflectionUtils.makeAccessible(keyField);
                        keyField.set(ziji, resourceID);
                    }

                    // The name was already written with its localized value, so the raw-text write
                    // below is skipped.
                    continue;
                }
                // 赋值
                field.set(ziji, attribute.getText());

            }
        }
        // 数据库树形结构要处理的东西 设置一定的层级关系
        if (parent != null) {
            // The child goes one level below its parent, and dseq is its 1-based position among
            // siblings. Example: parent level 1 with longnumber "A" and two children; child "C"
            // gets level 2, dseq 3 and longnumber "A!C", and the parent is marked non-leaf.
            ziji.setLevel(parent.getLevel() + 1);
            ziji.setDseq(parent.getChildren().size() + 1);
            ziji.setLongnumber(parent.getLongnumber() + '!' + ziji.getNumber());
            ziji.setParent(parent.getId());
            parent.setIsleaf(Boolean.FALSE);
            parent.getChildren().add(ziji);
        } else {
            ziji.setLongnumber(ziji.getNumber());
        }
        // Every member is enabled ("1") except the one numbered BudgetOccupation, which gets "0".
        ziji.setEnable("BudgetOccupation".equals(ziji.getNumber()) ? "0" : "1");
    }

    /**
     * 解析维度对象
     *
     * @throws Exception 异常信息
     */
    private void resolveDimension() throws Exception {

        // Parses the "dimension" element of the current XML into a Dimension and stores its
        // dynamic form for the trees; without that element, dimension and dimensionnumber keep
        // their previous values.
        InputStream inputStream = this.getClass().getResourceAsStream(this.xmlpath);
        try {
            SAXReader reader = new SAXReader();
            Dimension dimension = null;
            // 加载xml的输入流和SXReader对象创建Document对象
            Document document = reader.read(inputStream);
            // 创建根节点对象
            Element node = document.getRootElement();
            Element dimElement = node.element("dimension");
            if (dimElement != null) {
                dimension = new Dimension(this.model);
                // 获取属性列表
                List attributes = dimElement.attributes();
                int size = attributes.size();
                for (int i = 0; i < size; i++) {
                    Attribute attribute = (Attribute) attributes.get(i);
                    String value = attribute.getText();
                    String filedName = attribute.getName();
                    // Values of mapped attributes are translated through the mapping; a value
                    // missing from the table becomes null.
                    Map<String, String> chidMap = this.map.get(filedName);
                    if (chidMap != null) {
                        value = chidMap.get(value);
                    }

                    // getDeclaredField looks only in Dimension's own class and throws
                    // NoSuchFieldException for an attribute with no matching field, which ends the
                    // whole resolve.
                    Field field = dimension.getClass().getDeclaredField(filedName);
                    ReflectionUtils.makeAccessible(field);
                    field.set(dimension, value);
                }

            }

            // The name is localized only after all attributes are set, so the resource id can use
            // the number from the XML.
            if (dimension != null) {
                String resourceID = this.xmlpath.substring(1).replace('/', '.') + '.' + dimension.getNumber();
                dimension.setName(getResName(dimension.getName(), resourceID));
                dimension.setNameKey(resourceID);
                // Stored for resolveDimemXlsxTree, which picks its prototype by this number.
                this.dimensionnumber = dimension.getNumber();
                // Trees built after this point get this converted object through getTreeModel.
                this.dimension = dimension.initToDyna();
            }

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    /**
     * 获取国际化资源值
     *
     * @param name       对应name
     * @param resourceID 对应资源key
     * @return 国际化name
     */
    private static String getResName(String name, String resourceID) {
        // Looks up the text under the given key in the "epm-eb-cube" resource project, with the
        // given name as the default text.
        return ResManager.loadKDString(name, resourceID, "epm-eb-cube");
    }

    /**
     * 重原型对象获取一个新的副本对象
     *
     * @return 返回新生成的对象
     * @throws Exception 异常
     */
    private AbstractDimensionMemTree getTreeModel() throws Exception {
        // Deserializing protypeModel on each call gives every node an independent copy, so it must
        // be set before any node is built.
        AbstractDimensionMemTree treemodel = (AbstractDimensionMemTree) ObjectSerialUtil.deSerializedBytes(this.protypeModel);
        // The shared dimension and model are set on each copy after deserialization, so they refer
        // to the current objects and not to copies.
        treemodel.setDimension(this.dimension);
        treemodel.setModel(this.model);
        return treemodel;
    }


    /**
     * 获取属性映射对象
     *
     * @return 属性映射结构
     * @throws Exception 异常
     */
    public Map<String, Map<String, String>> resolveMapping() throws Exception {

        InputStream inputStream = null;
        try {
            SAXReader reader = new SAXReader();
            Map<String, Map<String, String>> rootmap = new HashMap<>();
            // 加载xml的输入流和SXReader对象创建Document对象
            inputStream = getClass().getResourceAsStream("/bgmdxml/mapping/dimension_mapping.xml");

            Document document = reader.read(inputStream);
            // 创建根节点对象
            Element node = document.getRootElement();
            // 获取一级子节点迭代器
            Iterator<Element> iter = node.elementIterator();
            Element RootElement = null;
            while (iter.hasNext()) {
                Element element = iter.next();
                // Every top-level element except "propertites" becomes one table, stored under its
                // "type" attribute.
                if (!"propertites".equals(element.getName())) {
                    RootElement = element;
                    // creatMap has already stored the table under this type, so this put stores
                    // the same map again.
                    String rootMappingName = RootElement.attributeValue("type");
                    Map<String, String> map = this.creatMap(RootElement, rootmap);
                    rootmap.put(rootMappingName, map);
                }
            }
            return rootmap;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    /**
     * 创建属性映射
     *
     * @param rootElement 根属性对象
     * @param rootmap     所有映射对象集合
     * @return 返回根属性对应map映射
     */
    private Map<String, String> creatMap(Element rootElement, Map<String, Map<String, String>> rootmap) {
        // A fresh map is created on every call, but only a top-level element's map is registered
        // and filled; deeper calls return maps that are never used.
        Map<String, String> map = new HashMap<>();
        // Registering first means the loop below finds this same map under the element's type.
        if (rootElement.getParent().isRootElement()) {
            rootmap.put(rootElement.attributeValue("type"), map);
        }
        // Each child adds an entry of its name to its index into the parent's table. Example: a
        // top-level element with type "t" and a child with name "x" and index "1" gives rootmap
        // "t" mapping "x" to "1".
        for (Iterator<Element> it = rootElement.elementIterator(); it.hasNext(); ) {
            Element element = it.next();
            Element parentelement = element.getParent();
            // Children of a child are looked up by that child's type, so a nested element without
            // a registered type has no map to fill.
            String parent_key = parentelement.attribute("type").getValue();
            Map<String, String> childmap = rootmap.get(parent_key);
            setMapValue(element, rootmap, childmap);
            rootmap.put(parent_key, childmap);
            // The recursion visits nested elements, which are filled into whatever map is
            // registered under their own parent's type.
            this.creatMap(element, rootmap);
        }
        return map;
    }

    /**
     * 给属性map设置值
     *
     * @param element  当前属性配置对象
     * @param rootmap  整体属性映射
     * @param childmap 当前属性递归所属的子属性map
     */
    private void setMapValue(Element element, Map<String, Map<String, String>> rootmap, Map<String, String> childmap) {
        // A duplicate name overwrites the earlier index in the same table.
        childmap.put(element.attributeValue("name"), element.attributeValue("index"));
        // rootmap is never null for callers of this method, so this put only re-stores the same
        // map under the parent type.
        if (rootmap != null) {
            rootmap.put(element.getParent().attributeValue("type"), childmap);
        }
    }


    /**
     * 解析科目维度树结构
     *
     * @return 返回科目维度的根树对象
     * @throws Exception 异常信息
     */
    private AbstractDimensionMemTree resolveDimemXlsxTree() throws Exception {
        // Account uses its own prototype, selected by the number that resolveDimension just
        // stored.
        protypeModel = ObjectSerialUtil.toByteSerialized(DimensionXmlFactory.getXmlTreemodel(this.dimensionnumber));
        // Only the first sheet is read; row 0 is the header and each later row is one member.
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(this.getClass().getResourceAsStream(this.xlsxpath));
        XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
        XSSFRow attribute = xssfSheet.getRow(0);
        Map<String, AbstractDimensionMemTree> tree = new HashMap<>(16);
        List<String> attributeList = new ArrayList<>(10);
        int lastCellNum = attribute.getLastCellNum();
        for (int col = 0; col < lastCellNum; col++) {
            // Header text such as "Name(name)" is reduced to the part inside the parentheses;
            // "Parent" is kept as it is, and other headers without parentheses fail in substring.
            String ce = attribute.getCell(col).toString();
            if (StringUtils.isNotEmpty(ce)) {
                if (!"Parent".equals(ce)) {
                    // Blank headers are dropped, but each row's cells are then read by position in
                    // this list, so headers are expected to be contiguous.
                    ce = ce.substring(ce.indexOf('(') + 1, ce.indexOf(')'));
                }
                attributeList.add(ce);
            }
        }

        Map<String, Field> fileds = new HashMap<>(16);
        int lastLine = xssfSheet.getLastRowNum();
        // Rows are read in order, so a parent row must come before its children for the parent
        // lookup to find it.
        for (int i = 1; i <= lastLine; i++) {
            fileds.clear();
            // Fresh prototype copy per row, with the field map rebuilt from its class each time.
            AbstractDimensionMemTree MemTree = getTreeModel();
            for (Class<?> clazz = MemTree.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
                Field[] classfields = clazz.getDeclaredFields();
                for (Field field : classfields) {
                    fileds.put(field.getName(), field);
                }
            }
            XSSFRow rowData = xssfSheet.getRow(i);
            String number = null;
            for (int j = 0; j < attributeList.size(); j++) {
                String colname = attributeList.get(j);
                String cellValue;
                // Missing cells are skipped, so the field keeps the prototype's value and no
                // parent linking happens.
                if (rowData.getCell(j) == null) {
                    cellValue = null;
                } else {
                    cellValue = rowData.getCell(j).toString();
                }
                if (cellValue != null) {
                    // 名字要国际化处理
                    if ("name".equals(colname)) {
                        // The resource id uses the number read earlier in the same row, so the
                        // number column must come before the name column, or the id ends in
                        // "null".
                        String resourceID = this.xlsxpath.substring(1).replace('/', '.') + "." + number;
                        cellValue = getResName(cellValue, resourceID);

                        Field _nameKeyField = fileds.get("nameKey");
                        if (_nameKeyField != null) {
                            ReflectionUtils.makeAccessible(_nameKeyField);
                            _nameKeyField.set(MemTree, resourceID);
                        }

                    }
                    // 父级的处理要单独拿出来处理
                    if (!"Parent".equals(colname)) {
                        // Stored for the resource id, the longnumber and the map key of this row.
                        if ("number".equals(colname)) {
                            number = cellValue;
                        }
                        // A value with no entry in its mapping table becomes null.
                        Map<String, String> chidMap = this.map.get(colname);
                        if (chidMap != null) {
                            cellValue = chidMap.get(cellValue);
                        }
                        Field field = fileds.get(colname);
                        ReflectionUtils.makeAccessible(field);
                        // 赋值
                        field.set(MemTree, cellValue);
                    } else {
                        // The Parent cell holds the parent's number, used as the key into the rows
                        // already read.
                        AbstractDimensionMemTree parent = tree.get(cellValue);
                        // Same linking as for the XML trees: one level deeper, 1-based sibling
                        // order, longnumber built with '!'. The number column must come before
                        // Parent for these to use this row's number.
                        if (parent != null) {
                            MemTree.setLevel(parent.getLevel() + 1);
                            MemTree.setDseq(parent.getChildren().size() + 1);
                            MemTree.setLongnumber(parent.getLongnumber() + '!' + MemTree.getNumber());
                            MemTree.setParent(parent.getId());
                            parent.setIsleaf(Boolean.FALSE);
                            parent.getChildren().add(MemTree);
                        } else {
                            // A row whose parent is not found becomes a root with longnumber equal
                            // to its own number.
                            MemTree.setLongnumber(MemTree.getNumber());
                        }
                    }
                }
            }
            // Keyed by number, so a repeated number replaces the earlier entry for later parent
            // lookups.
            tree.put(number, MemTree);
        }
        // Only the member numbered Account is returned as the root; other rows are reachable only
        // through its children, and null is returned if no row has that number.
        return tree.get("Account");
    }

}
