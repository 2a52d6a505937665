/*
 * Converts an Oracle object struct whose first two attributes are read as NAME and SYSTEM into
 * archive text. One writer emits each attribute as a named element framed by caller-supplied
 * delimiters; the other emits the bare values, each followed by a separator. setJdbcObject must
 * supply the struct before either writer runs. APPS_WF_EVENT_T creates instances of this class for
 * its sender and receiver agent attributes.
 */
package com.vallaza.archive.dao.udd;

import com.vallaza.archive.dao.CustomType;
import com.vallaza.archive.file.impl.AMFileOutputStream;

import java.sql.Connection;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class APPS_WF_AGENT_T implements CustomType{

    /**
     * Set only through setJdbcObject; both writers read its attributes by position.
     */
    private Struct struct;
    private Connection conn;
    
    @Override
    public void setJdbcObject(Object object) throws Exception {
        // Only a java.sql.Struct is accepted, but the writers later cast it to oracle.sql.STRUCT,
        // so the driver must have supplied that implementation.
        if (!(object instanceof Struct))
            throw new Exception("The object must be of type java.sql.Struct.");
        this.struct = (Struct) object;
    }

    @Override
    public void setConnection(Connection conn) {
        this.conn=conn;
    }

    /**
     * Formats the current time as month, day, four-digit year, 24-hour hour, minutes, seconds and
     * time zone name, with no separators.
     */
    public String getCurrentTimeStampString(){
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        SimpleDateFormat dateFormater= new SimpleDateFormat();
        dateFormater.applyPattern("MMddyyyyHHmmssz");
        return dateFormater.format(currentDate);
    }

    @Override
    public void writeToStream(AMFileOutputStream fos, String dataDelimStart, String dataDelimEnd,
                              String tableName, String folderPath, String rowStart, String rowEnd) throws Exception{
        // With no struct set, this writer writes nothing at all.
        if (struct != null) {
            Datum attributes[] = ((STRUCT)struct).getOracleAttributes();          
            long dataDelimSize=(new Integer(dataDelimStart.length())).longValue()+(new Integer(dataDelimEnd.length())).longValue();
            
            // convert NAME attribute
            String name = attributes[0] == null ? null : attributes[0].stringValue();
            // Each field is framed as dataDelimStart, a quote, the field name, a quote and '>',
            // the value, dataDelimEnd and CRLF. For example, start "<c n=", end "</c>" and NAME
            // "X" give <c n="NAME">X</c>.
            fos.write(dataDelimStart.concat("\"").getBytes());
            fos.write("NAME".getBytes());
            fos.write("\">".getBytes());                     
            // The name is trimmed only for this emptiness test, so a blank name leaves the element
            // empty but a non-blank name is written with its spaces.
            if ((name != null) && (!"".equals(name.trim()))) {            
                fos.write(name.getBytes());
            }  
            fos.write(dataDelimEnd.getBytes()); 
            fos.write("\r\n"); 
                                 
            // convert SYSTEM attribute
            String system = attributes[1] == null ? null : attributes[1].stringValue();
            // write the data into stream
            fos.write(dataDelimStart.concat("\"").getBytes());
            fos.write("SYSTEM".getBytes());
            fos.write("\">".getBytes());
            // Unlike NAME, SYSTEM is not trimmed before the test, so a whitespace-only value is
            // still written.
            if ((system != null) && (!"".equals(system))) {
                fos.write(system.getBytes());
            }    
            fos.write(dataDelimEnd.getBytes());  
            fos.write("\r\n") ; 
        }     
    }
    
    /**
     * Writes NAME, a separator, SYSTEM and a separator, so an agent always adds exactly two
     * separators even when both values are null. There is no null check on struct here, so calling
     * it before setJdbcObject throws a NullPointerException.
     */
    @Override
    public void writeToStream(AMFileOutputStream fos, String dataDel, String tableName, String folderPath) throws Exception{
    Datum attributes[] = ((STRUCT)struct).getOracleAttributes();
    
        // convert NAME attribute
        String name = attributes[0] == null ? null : attributes[0].stringValue();
    
        if ((name != null) && (!"".equals (name.trim()))) {
            fos.write(name.getBytes());            
        }
        fos.write(dataDel.getBytes());  
         
        // convert SYSTEM attribute
        String system = attributes[1] == null ? null : attributes[1].stringValue();
        // write the data into stream                
        if ((system != null) && (!"".equals (system))) {
            fos.write(system.getBytes());            
        }
        fos.write(dataDel.getBytes());
    }

    /**
     * The date pattern is ignored because neither attribute is a date.
     */
    @Override
    public void setDateFormat(String string) {
        
    }
}
