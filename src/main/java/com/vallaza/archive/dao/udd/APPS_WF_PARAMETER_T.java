/*
 * Writes a two-attribute name/value struct, NAME at index 0 and VALUE at index 1, in either a
 * tagged or a separator-delimited form. APPS_WF_EVENT_T creates one instance for each entry of an
 * event's parameter array, so the two writers shape how a parameter list appears in the event
 * output. setJdbcObject must be called first; without a struct, both writers write nothing.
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

public class APPS_WF_PARAMETER_T  implements CustomType{

    private Connection conn;
    private Struct struct;

    @Override
    public void setConnection(Connection conn) {
        this.conn=conn;
    }

    @Override
    public void setJdbcObject(Object object) throws Exception {
        // Only a Struct is accepted, but the writers later cast it to oracle.sql.STRUCT.
        if (!(object instanceof Struct))
            throw new Exception("The object must be of type java.sql.Struct");
        this.struct = (Struct) object;
    }
    
    /**
     * Formats the current time as month, day, four-digit year, hour, minutes, seconds and zone,
     * with no separators.
     */
    public String getCurrentTimeStampString(){
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        SimpleDateFormat dateFormater= new SimpleDateFormat();
        dateFormater.applyPattern("MMddyyyyHHmmssz".toString());
        return dateFormater.format(currentDate);
    }
   
    /**
     * Output starts with a CRLF, so after the event writes CRLF and rowStart, the NAME element
     * begins on a fresh line.
     */
    @Override
    public void writeToStream(AMFileOutputStream fos, String dataDelimStart, String dataDelimEnd, String tableName, String folderPath, 
                              String rowStart, String rowEnd) throws Exception{
       
        if (struct != null) {
            Datum attributes[] = ((STRUCT)struct).getOracleAttributes();
            long dataDelimSize=(new Integer(dataDelimStart.length())).longValue()+(new Integer(dataDelimEnd.length())).longValue();
            
            // convert NAME attribute
            fos.write("\r\n");
            fos.write(dataDelimStart.concat("\"").getBytes());
            fos.write("NAME".getBytes());
            fos.write("\">".getBytes());
            if (attributes[0] != null) {
                String name = attributes[0].stringValue();
                // Both NAME and VALUE are trimmed only for the emptiness test, so whitespace-only
                // values are dropped but other values keep their spaces.
                if ((name != null) && (!"".equals(name.trim()))) 
                    fos.write(name.getBytes());
            }
            fos.write(dataDelimEnd.getBytes());
            fos.write("\r\n");
            
            // convert VALUE attribute
            fos.write(dataDelimStart.concat("\"").getBytes());
            fos.write("VALUE".getBytes());
            fos.write("\">".getBytes());
            if (attributes[1] != null) {
                String value = attributes[1].stringValue();
                if ((value != null) && (!"".equals(value.trim()))) 
                    fos.write(value.getBytes());
            }
            fos.write(dataDelimEnd.getBytes());
            fos.write("\r\n");
        }
    }
    
    /**
     * Each of the two values is followed by dataDel, even when empty. For example, NAME "A", a
     * null VALUE and separator "|" give "A||".
     */
    @Override
    public void writeToStream(AMFileOutputStream fos, String dataDel, String tableName, String folderPath) throws Exception { 
        if (struct != null) {
            Datum attributes[] = ((STRUCT)struct).getOracleAttributes();
            if (attributes[0] != null) {
                String name = attributes[0].stringValue();
                if ((name != null) && (!"".equals(name.trim())))
                    fos.write(name.getBytes());
            }
            fos.write(dataDel.getBytes());
        
            if (attributes[1] != null) {
                String value = attributes[1].stringValue();
                if ((value != null) && (!"".equals(value.trim())))
                    fos.write(value.getBytes());
            }
            fos.write(dataDel.getBytes());
        }
    }

    /**
     * The date pattern is ignored because neither attribute is a date.
     */
    @Override
    public void setDateFormat(String string) {
        
    }
}
