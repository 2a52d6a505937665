/*
 * Builds a schema XML document that describes an entity's tables for data visualization, writes it
 * to a file and returns that file's path. Each build variant first stores the entity id, a
 * datasource path and a metadata DAO in fields. generateSchemaXML then loads the entity's joins
 * and turns each entity table's columns into a JdbcTable with typed fields. When joins exist it
 * adds a combined "entity_join" table, derives item groups from the tables, and marshals the whole
 * Schema with JAXB. Because this state lives in fields, the no-argument build relies on values
 * left by earlier calls or setters.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.visualization.schema.elements.Column;
import com.vallaza.archive.domain.visualization.schema.elements.Joiner;
import com.vallaza.archive.domain.visualization.schema.elements.Table;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.informatica.services.DataVisualizationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.jdbc.core.RowMapper;

public class SchemaXMLBuilder {

    private ArchiveMetadataDAO metaDataDao;
    protected AMJdbcTemplate amJdbcTemplate;
    /**
     * Defaults to 1 and is passed to the bean factory lookup and to every amJdbcTemplate query.
     */
    protected int homePlatformId  = 1;
    /**
     * Lookup key handed to amJdbcTemplate.query to fetch the column rows of one meta table; the
     * row mapper reads DATA_TYPE and META_COLUMN_NAME from each row.
     */
    private static final String GETDATAREPCOL = "XA#COL_DETAIL_REP_MAP#SELECT";
    /**
     * Prefix put before the caller's data source id to form dataSourceId, e.g. id "ds7" becomes
     * "/organizations/organization_1/datasources/ds7".
     */
    private static final String DEFAULT_DS_PARENT = "/organizations/organization_1/datasources";
    private int entityId;
    private String entityName;
    private String dataSourceId;
    /**
     * Set in generateSchemaXML and read by getResources to decide whether tables are collected for
     * the join table.
     */
    private boolean hasJoiners;
    private List<Joiner> joinersForEntity;

    public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	/**
     * @return the homePlatformId
     */
    public int getHomePlatformId() {
        return homePlatformId;
    }

    /**
     * @param homePlatformId the homePlatformId to set
     */
    public void setHomePlatformId(int homePlatformId) {
        this.homePlatformId = homePlatformId;
    }

    /**
     * Gets the DAO from the bean factory for homePlatformId and reads the entity name through it,
     * but uses the amJdbcTemplate field, so setAmJdbcTemplate must be called first. Any failure,
     * including a null XML, prints the stack trace and returns null.
     */
    public String build(int entityId, String dataSourceId)        {
        this.entityId = entityId;
        this.dataSourceId = DEFAULT_DS_PARENT + "/" + dataSourceId;
        metaDataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
        String domainXML = null;

        try{
        	// the file is named after the entity (publishToFile)
        	entityName = metaDataDao.getEntityDetails(entityId).getEntityName();
        	domainXML = generateSchemaXML();
            if (domainXML == null) throw new Exception("Data Archive is unable to generate the entity XML for data visualization.");
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return domainXML;
    }

    /**
     * Build the XA XML for this Entity using the ArchiveMetadataDAO for querying the XA repo instead of the current platform instance of ArchiveMetadataDAO
     * @param entityId
     * @param entityName
     * @param dataSourceId
     * @param amJdbc - the AMJdbcTemplate to be used to query using the DAO
     */
    public String build(int entityId, String entityName, String dataSourceId, AMJdbcTemplate amJdbc)
    {
    	// Gets the DAO without a platform id and delegates to the five-argument overload.
    	ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
        return build(entityId, entityName, dataSourceId, amJdbc, archiveMetadataDao);
    }

    /**
     * Build the XA XML for this Entity using the ArchiveMetadataDAO for querying the XA repo instead of the current platform instance of ArchiveMetadataDAO
     * @param entityId
     * @param entityName
     * @param dataSourceId
     * @param amJdbc - the AMJdbcTemplate to be used to query using the DAO
     * @param archiveMetadataDao - an instance of ArchiveMetadataDAO configured to retrieve data from XA Repository
     */
    public String build(int entityId, String entityName, String dataSourceId, AMJdbcTemplate amJdbc, ArchiveMetadataDAO archiveMetadataDao)
    {
    	// Every field generation reads is overwritten here, so this overload does not depend on
    	// earlier setter calls.
    	this.entityId = entityId;
        this.dataSourceId =  DEFAULT_DS_PARENT + "/" + dataSourceId;
    	amJdbcTemplate = amJdbc;
    	this.entityName = entityName;
    	metaDataDao = archiveMetadataDao;
        String domainXML = null;

        try{
        	domainXML = generateSchemaXML();
        }
        catch(Exception e){
        	e.printStackTrace();
        }

        return domainXML;
    }

    /**
     * Reuses whatever entityId, entityName, dataSourceId, DAO and template earlier calls left in
     * the fields, and returns null if generation throws.
     */
    public String build()
    {

        try
        {
            return generateSchemaXML();
        }
        catch (Exception e)
        {
                e.printStackTrace();
                return null;
        }
    }

    /**
     * Order matters: joiners must be loaded before getResources, because it reads hasJoiners, and
     * item groups are built from the finished resources.
     */
    private String generateSchemaXML() throws Exception{
        Schema schema = new Schema();
        schema.setVersion("1.0");
        schema.setXmlns("http://www.jaspersoft.com/2007/SL/XMLSchema");
        joinersForEntity = getJoinersForEntity(entityId);
        // Any non-null list, even an empty one, turns joins on; only a failed query, which leaves
        // the list null, turns them off.
        hasJoiners = (joinersForEntity != null);

        Resources resources = getResources();
        schema.setResources(resources);

        ItemGroups igs = new ItemGroups();
        igs.setItemGroups(getItemgroups(resources));
        schema.setItemGroups(igs);
        return serializeResource(schema);
    }

    /**
     * Returns null instead of throwing when the query fails, which switches off join handling
     * downstream.
     */
    private List<Joiner> getJoinersForEntity(int entityId) {
        List<Joiner> joiner = null;
        try{
        	joiner = amJdbcTemplate.query(SEL_REFERENCES, getHomePlatformId(),
        			new Object[] {entityId}, new RowMapper() {
        		public Object mapRow (java.sql.ResultSet rs, int rowNum) throws java.sql.SQLException
                {
        			// Column 1 is passed to the constructor of both Table objects; column 2 names
        			// the child table and column 3 the parent.
        			Table child = new Table (rs.getString(1));
        			child.setName(rs.getString(2));
        			Table parent = new Table (rs.getString(1));
        			parent.setName(rs.getString(3));
        			Column parCol = new Column ();
        			// Only the text before the first '#' is kept as the column name, e.g.
        			// "ORDER_ID#12" becomes "ORDER_ID".
        			parCol.setName(rs.getString(4).split("#")[0]);
        			Column chCol = new Column ();
        			chCol.setName(rs.getString(5).split("#")[0]);
        			Joiner ref = new Joiner ();
        			ref.setParentTable(parent);
        			ref.setChildTable(child);
        			ref.addParentConstraint (parCol);
        			ref.addChildConstraint(chCol);
        			return ref;
                }
        	});
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return joiner;
    }

    private List<ItemGroup> getItemgroups (Resources resources) {
        List<JdbcTable> jdbcTables = resources.getJdbcTable();
        List<ItemGroup> itemsGroups = new ArrayList<ItemGroup>();

        for(JdbcTable jdbcTable : jdbcTables){
            // Only tables without a joined data set list produce groups. In this class only the
            // "entity_join" table gets such a list, so each plain entity table becomes one group
            // and the join table is skipped.
            if(jdbcTable.getJoinedDataSetList() == null){
                ItemGroup ig = new ItemGroup();
                ig.setDescription(jdbcTable.getId());
                ig.setId(jdbcTable.getId());
                // Every group points at the "entity_join" resource, which is the id createJoinTree
                // gives the combined table.
                ig.setResourceId("entity_join");
                List<Item> items = new ArrayList<Item>();
                List<Field> fieldList = jdbcTable.getFieldList().getFields();
                for(Field field : fieldList){
                    Item item = new Item();
                    item.setDescription(field.getId());
                    // For table name "dbo.ORDERS" and field "ID", the cleaned name is
                    // "dbo_ORDERS", so the item id is "dbo_ORDERS_ID".
                    item.setId(replaceSpecialCharacters(jdbcTable.getTableName()) + "_" + field.getId());
                    item.setLabel(field.getId());
                    // The resource path joins the resource, group and field with dots, e.g.
                    // "entity_join.SALES_ORDERS.ID" for group "SALES_ORDERS".
                    item.setResourceId(ig.getResourceId() + "." + ig.getId() + "." + field.getId());
                    items.add(item);
                }
                Items its = new Items();
                its.setItems(items);
                ig.setItems(its);
                itemsGroups.add(ig);
            }
        }
        return itemsGroups;
    }

    public String replaceSpecialCharacters(String label){

        // Each run of characters other than letters, digits and '/', together with any whitespace
        // after it, becomes one underscore; e.g. "dbo.my table" gives "dbo_my_table".
        return label.replaceAll("[^a-zA-Z0-9/]+\\s*", "_");
    }

	/**
	 * Collects entity tables while joins are on; createJoinTree merges their fields into the join
	 * table.
	 */
	private List<JdbcTable> joinedTablesList = new ArrayList<JdbcTable>();

    @SuppressWarnings("unchecked")
    private Resources getResources ()   throws Exception {
    	List<EntityTableBean> tablesForEntity = metaDataDao.getEntityTables(entityId);
    	final List<JdbcTable> jdbcTables = new ArrayList<JdbcTable>();

    	boolean isDrivingTable = false;

        for(final EntityTableBean table: tablesForEntity){
        	// A table is the driving table when its meta table id, as text, equals the entity's
        	// driving table id; the entity details are fetched again for each table.
        	if((""+table.getMetaTableId()).equals(metaDataDao.getEntityDetails(entityId).getDrivingTableId()))
            	isDrivingTable = true;
             else
              	isDrivingTable = false;

        	JdbcTable jdbcTable = new JdbcTable();
            jdbcTable.setDatasourceId(dataSourceId);
            // The id joins schema and name with "_", e.g. "SALES_ORDERS", while the table name
            // always gets a "dbo." prefix.
            jdbcTable.setId(table.getSchema()+"_"+table.getName());
            jdbcTable.setTableName("dbo." + table.getName());
            System.out.println(amJdbcTemplate==null);
            // One query per table returns its columns, and each row becomes a Column whose Java
            // type comes from getJavaType.
            List<Column> columns = amJdbcTemplate.query(GETDATAREPCOL, getHomePlatformId(),
            		new Object[] {table.getMetaTableId()}, new RowMapper() {
            	public Object mapRow (java.sql.ResultSet rs, int rowNum) throws java.sql.SQLException
                {
            		Column columnBean = new Column();
            		String dataType = rs.getString("DATA_TYPE");
            		columnBean.setColumnType(dataType);
            		columnBean.setName(rs.getString("META_COLUMN_NAME"));
            		columnBean.setJavaType(getJavaType(dataType));
            		return columnBean;
                }
        	});
            List<Field> fields = new ArrayList<Field>(columns.size());
            for(Column col: columns){
                Field field = new Field();
                field.setId(col.getName());
                field.setType(col.getJavaType());
                fields.add(field);
            }
            FieldList fieldList = new FieldList();
            fieldList.setFields(fields);
            jdbcTable.setFieldList(fieldList);
            
            if (hasJoiners) {
	            if(isDrivingTable) {
	            	// If several tables match, the last driving table seen becomes the join root
	            	// whose name and id createJoinTree uses.
	            	joinerRootJdbcTable = jdbcTable;
	            }
	            joinedTablesList.add(jdbcTable);
            }
            
            jdbcTables.add(jdbcTable);
        }

        // Set the jdbc info on the resources object
        Resources resources = new Resources();
        resources.setJdbcTable(jdbcTables);
        
        if(hasJoiners) {
        	// The join table is appended after the entity tables, so it is the last entry in the
        	// list.
        	resources.getJdbcTable().add(createJoinTree());
        }

        return resources;
    }

    /**
     * The map is rebuilt on every call, and the lookup is exact and case-sensitive, so e.g.
     * "varchar" or "NUMBER" falls back to java.lang.String.
     */
    private static String getJavaType(String dataType) {
    	Map<String, String> dbToJavaTypeMap = new HashMap<String, String>();
        dbToJavaTypeMap.put("BIT", "java.lang.Boolean");
        dbToJavaTypeMap.put("TINYINT", "java.lang.Byte");
        dbToJavaTypeMap.put("SMALLINT", "java.lang.Short");
        dbToJavaTypeMap.put("INTEGER", "java.lang.Integer");
        dbToJavaTypeMap.put("INT", "java.lang.Integer");
        dbToJavaTypeMap.put("DECIMAL", "java.lang.Integer");
        dbToJavaTypeMap.put("BIGINT", "java.lang.Long");
        dbToJavaTypeMap.put("REAL", "java.lang.Float");
        dbToJavaTypeMap.put("FLOAT", "java.lang.Double");
        dbToJavaTypeMap.put("DOUBLE", "java.lang.Double");
        dbToJavaTypeMap.put("DATE", "java.sql.Date");
        dbToJavaTypeMap.put("TIME", "java.sql.Time");
        dbToJavaTypeMap.put("TIMESTAMP", "java.sql.Timestamp");
        dbToJavaTypeMap.put("VARCHAR", "java.lang.String");
        dbToJavaTypeMap.put("VARCHAR2", "java.lang.String");
        dbToJavaTypeMap.put("CHAR", "java.lang.String");
        dbToJavaTypeMap.put("BLOB", "java.sql.Blob");
        dbToJavaTypeMap.put("CLOB", "java.sql.Clob");

        String javaType = dbToJavaTypeMap.get(dataType);

        if (javaType == null)
        {
            javaType = "java.lang.String"; // Default type;
        }
        return javaType;
    }

    private JdbcTable joinerRootJdbcTable;
    public static final String SEL_REFERENCES = "XA_ENTITY_JOINS#SELECT";

    /**
     * Builds a table with id "entity_join" on the root table's name. Its fields are every
     * collected table's fields prefixed with that table's id, e.g. "SALES_ORDERS.ID", and it holds
     * one joined data set per joiner, carrying that joiner's join string. It reads
     * joinerRootJdbcTable, so a driving table must have been seen in getResources.
     */
    private JdbcTable createJoinTree() {
        JdbcTable joinjdbcTable = null;
        List<Field> joinFields = new ArrayList<Field>();
        FieldList joinedFieldList = new FieldList();
        joinjdbcTable = new JdbcTable();
        joinjdbcTable.setId("entity_join");
        joinjdbcTable.setDatasourceId(dataSourceId);
        joinjdbcTable.setTableName(joinerRootJdbcTable.getTableName());
        for(JdbcTable listTable: joinedTablesList){
            List<Field> fields = listTable.getFieldList().getFields();
            for(Field field : fields){
                Field joinField = new Field();
                joinField.setId(listTable.getId() + "." + field.getId());
                joinField.setType(field.getType());
                joinFields.add(joinField);
            }
        }

        joinedFieldList.setFields(joinFields);
        JoinInfo joinInfo = new JoinInfo();
        joinInfo.setAlias(joinerRootJdbcTable.getId());
        joinInfo.setReferenceId(joinerRootJdbcTable.getId());
        joinjdbcTable.setJoinInfo(joinInfo);
        joinjdbcTable.setFieldList(joinedFieldList);

        List <JoinedDataSetRef> datasets = new ArrayList <JoinedDataSetRef> ();

        for (Joiner joiner: this.joinersForEntity) {
        	JoinedDataSetRef dataset = new JoinedDataSetRef();
        	dataset.setJoinString(joiner.getJoinString());
        	datasets.add(dataset);
        }

        JoinedDataSetList joindatasetList = new JoinedDataSetList();
        joindatasetList.setJoinedDataSetRefs(datasets);
        joinjdbcTable.setJoinedDataSetList(joindatasetList);
        return joinjdbcTable;
    }
    private String serializeResource(Schema schema){
        try {
            // The context is built from the Schema class's package name, so that package must
            // provide the JAXB context information (an ObjectFactory or index) for the marshalled
            // classes.
            JAXBContext jc = JAXBContext.newInstance(schema.getClass().getPackage().getName());
            // Marshal the data
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            m.marshal( schema, bos );

            // Writing the output to the file now
            return publishToFile(bos);
        }
        catch (JAXBException e) {
            e.printStackTrace();
        }
        // Reached only after a JAXBException, so callers then get an empty string rather than
        // null.
        return "";

    }

    private String publishToFile(ByteArrayOutputStream bos) {
        // The file is written to the service's temp location as the entity name plus ".xml". The
        // returned value is this path, not the XML text, and it is returned even when writing
        // fails.
        String fileName = DataVisualizationService.getTempLocation() + "/" + entityName + ".xml";
        try (FileOutputStream output = new FileOutputStream(new File(fileName))) {
            output.write(bos.toByteArray());
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }

        return fileName;
    }
}
