/*
 * Serializes an Oracle event struct by reading thirteen attributes by position: priority, send and
 * receive dates, correlation id, a parameter array, event name and key, a CLOB payload, sender and
 * receiver agents, error subscription, error message and error stack. Parameter entries are
 * delegated to APPS_WF_PARAMETER_T and agents to APPS_WF_AGENT_T, and each nested object writes
 * into the same stream. The CLOB is copied in 1024-character chunks. Callers must call
 * setJdbcObject and setDateFormat before either writer, because both writers apply the stored
 * pattern to format the dates.
 */
package com.vallaza.archive.dao.udd;

import com.vallaza.archive.dao.CustomType;
import com.vallaza.archive.file.impl.AMFileOutputStream;

import java.io.BufferedReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class APPS_WF_EVENT_T implements CustomType {
    
    private Connection conn;
    private Struct struct;
    /**
     * Holds the SimpleDateFormat pattern given by setDateFormat. If it is still null when a writer
     * runs, applyPattern throws, so it must be set first.
     */
    private String dateFormat;
     
    @Override
    public void setConnection(Connection conn){
      this.conn=conn;            
    }
    
    @Override
    public void setJdbcObject(Object object) throws Exception {
        if (!(object instanceof Struct))
            throw new Exception("The object must be of type java.sql.Struct");
        this.struct = (Struct) object;
    }
       
    public String getCurrentTimeStampString(){
        Calendar cal = Calendar.getInstance();
        Date currentDate = cal.getTime();
        SimpleDateFormat dateFormater= new SimpleDateFormat();
        dateFormater.applyPattern("MMddyyyyHHmmssz");
        return dateFormater.format(currentDate);
    }
    
    /**
     * Tagged writer: each attribute becomes a named element ending in dataDelimEnd and CRLF, and
     * nested structs are wrapped in rowStart and rowEnd.
     */
    @Override
    public void writeToStream(AMFileOutputStream fos, String dataDelimStart, String dataDelimEnd, String tableName, String folderPath,
                              String rowStart, String rowEnd) throws Exception {
        Datum attributes[] = ((STRUCT)struct).getOracleAttributes();
        long dataDelimSize=0;
        // convert PRIORITY attribute
        double priority = attributes[0].doubleValue();         
        // The doubleValue call just above has no null check, so a null PRIORITY throws before any
        // output. The number is printed through Double.toString, so a priority of 50 appears as
        // 50.0.
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("PRIORITY".getBytes());
        fos.write("\">".getBytes()); 
        fos.write(new Double(priority).toString().getBytes());
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
            
        // convert SEND_DATE attribute
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // The pattern is compiled once here and reused for both SEND_DATE and RECEIVE_DATE.
        dateFormat.applyPattern(this.dateFormat);
        Datum datum = attributes[1];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("SEND_DATE".getBytes());
        fos.write("\">".getBytes());       
        // A null date leaves the element empty, and an empty formatted string likewise writes
        // nothing between the tags.
        if(datum!=null){
            Date sendDate = datum.dateValue();
            String sendDateStr = dateFormat.format(sendDate);
            if ((sendDateStr != null) && (! "".equalsIgnoreCase(sendDateStr)))
                fos.write(sendDateStr.getBytes());
        }  
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
                          
        datum = attributes[2];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("RECEIVE_DATE".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            Date receiveDate = datum.dateValue();
            String receiveDateStr = dateFormat.format(receiveDate);
            if ((receiveDateStr != null) && (!"".equalsIgnoreCase(receiveDateStr)))
                fos.write(receiveDateStr.getBytes());
        }    
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");   
          
        datum = attributes[3];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("CORRELATION_ID".getBytes());
        fos.write("\">".getBytes());
        if (datum != null ) {
            String correlationId = datum.stringValue();
            if ((correlationId !=null) && (!"".equalsIgnoreCase(correlationId))) 
                fos.write(correlationId.getBytes());
        }   
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n"); 
         
        //  parameter_t
        datum = attributes[4];
        // Each array entry is written as CRLF, rowStart, the parameter's CRLF-led NAME and VALUE
        // elements, then rowEnd. A CRLF always precedes dataDelimEnd, so the closing delimiter
        // sits on its own line even for a null or empty list. Two parameters give two
        // rowStart…rowEnd blocks.
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("PARAMETER_LIST".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            // Each array element is passed to setJdbcObject, which throws if an element is not a
            // Struct. This aborts the event partway through its output.
            ARRAY parameterArray = (ARRAY)datum;        
            Datum[] parameterData = parameterArray.getOracleArray();
            boolean isFirst = true;
            for (Datum t: parameterData){
                APPS_WF_PARAMETER_T wfParameter = new APPS_WF_PARAMETER_T();
                wfParameter.setJdbcObject(t);
                fos.write("\r\n");
                fos.write(rowStart);
                wfParameter.writeToStream(fos, dataDelimStart, dataDelimEnd, tableName,folderPath, rowStart, rowEnd);  
                fos.write(rowEnd);
            }
        }
        fos.write("\r\n");
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
            
        // convert EVENT_NAME attribute
        datum = attributes[5];
    
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("EVENT_NAME".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            String eventName = datum.stringValue();
            if ((eventName != null) && (!"".equalsIgnoreCase(eventName)))
                fos.write(eventName.getBytes());
        }     
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
   
        // convert EVENT_KEY attribute
        datum = attributes[6];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("EVENT_KEY".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            String eventKey = datum.stringValue();
            if ((eventKey != null) && (!"".equalsIgnoreCase(eventKey)))
                fos.write(eventKey.getBytes());
        }   
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
                       
        // convert EVENT_DATA attribute 
        datum = attributes[7];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("EVENT_DATA".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) { 
            // The CLOB is read through a character reader in 1024-character buffers, and each
            // chunk is encoded with the platform default charset. The loop ends when read returns
            // -1 (or 0), and the reader is closed in the finally block even if a write fails.
            Clob clobData = (Clob)datum;    
            BufferedReader br = new BufferedReader(clobData.getCharacterStream()); 
            try {
            int size = 0;        
            if ((clobData != null) && (br != null)) {
                dataDelimSize=(new Integer(br.toString().length())).longValue();
                int bytesRead = 0;
                char charBuf[] = new char[1024];
                while(true)
                {
                    bytesRead = br.read(charBuf);
                    if(bytesRead > 0)
                    fos.write(new String(charBuf,0,bytesRead).getBytes());
                    else
                    break;
                }   
            }
            } finally {
                br.close();
            }
        }  
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
       
        // convert from_agent attribute
        datum = attributes[8];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("FROM_AGENT".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            APPS_WF_AGENT_T fromAgent = new APPS_WF_AGENT_T();
            fromAgent.setJdbcObject(datum);
        
            // The sender agent block is written as CRLF, rowStart, CRLF, the two agent elements,
            // rowEnd, then CRLF before the closing delimiter.
            fos.write("\r\n");
            fos.write(rowStart);
            fos.write("\r\n");
            fromAgent.writeToStream(fos, dataDelimStart, dataDelimEnd, tableName, folderPath, rowStart, rowEnd);
            fos.write(rowEnd);
            fos.write("\r\n");
        }      
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
        
        // convert to_agent attribute
        datum =attributes[9];
        
        fos.write(dataDelimStart.concat("\"").getBytes());          
        fos.write("TO_AGENT".getBytes());
        fos.write("\">".getBytes());
        if (datum != null) {
            APPS_WF_AGENT_T toAgent = new APPS_WF_AGENT_T();
            toAgent.setJdbcObject(datum);
            // Unlike FROM_AGENT, no CRLF follows rowStart here, so the first agent element starts
            // on the rowStart line.
            fos.write("\r\n");
            fos.write(rowStart);
            toAgent.writeToStream(fos, dataDelimStart, dataDelimEnd, tableName, folderPath, rowStart, rowEnd);
            fos.write(rowEnd);
            fos.write("\r\n");
        }
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
        
        // convert error_subscription attribute
        datum = attributes[10];
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("ERROR_SUBSCRIPTION".getBytes());
        fos.write("\">".getBytes());
        // ERROR_SUBSCRIPTION is written as the datum's raw Oracle bytes rather than converted to a
        // string, and a zero-length value writes nothing.
        if ((datum != null) && (datum.getBytes().length > 0))
            fos.write(datum.getBytes());
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
        
        // convert error_message attribute
        datum= attributes[11];
        
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("ERROR_MESSAGE".getBytes());
        fos.write("\">".getBytes());
        if (datum != null)
        {
            String errorMessage = datum.stringValue();
            if ((errorMessage != null) && (! "".equalsIgnoreCase(errorMessage)))
                fos.write(errorMessage.getBytes());
        }    
        fos.write(dataDelimEnd.getBytes());
        fos.write("\r\n");
         
        // convert error_stack attribute
        datum = attributes[12];
        
        fos.write(dataDelimStart.concat("\"").getBytes());
        fos.write("ERROR_STACK".getBytes());
        fos.write("\">".getBytes());
        // ERROR_STACK is the last field and still ends with dataDelimEnd and CRLF, so the caller
        // adds any row terminator itself.
        if (datum != null) {
            String errorStack = datum.stringValue();
            if ((errorStack != null) && (!"".equalsIgnoreCase(errorStack)))
                fos.write(errorStack.getBytes());         
            } 
        fos.write(dataDelimEnd.getBytes());             
        fos.write("\r\n");
    }
    
   /**
    * Delimited writer: every field is followed by dataDel, but nested values add their own
    * separators. A null agent adds one separator and a present agent adds three. A parameter list
    * adds one separator when null or empty, or 3n separators for n parameters: two per parameter,
    * n−1 between them and one after. For example, two parameters produce six.
    */
   @Override
    public void writeToStream(AMFileOutputStream fos, String dataDel, String tableName, String folderPath) throws Exception{
        Datum attributes[] = ((STRUCT)struct).getOracleAttributes();
       
        // priority
        double  priority = attributes[0].doubleValue();
        
        // As in the tagged form, a null PRIORITY throws, and the value is printed via
        // Double.toString.
        fos.write(new Double(priority).toString().getBytes());  
        fos.write(dataDel.getBytes());
        
        // send_date
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern(this.dateFormat);
        Datum datum = attributes[1];
        
        // Here a null result from dateValue is also checked before formatting.
        if (datum != null) {
            Date sendDate =datum.dateValue();
            if (sendDate != null) {            
                String sendDateStr = dateFormat.format(sendDate);               
                fos.write(sendDateStr.getBytes());                
            }
        }
        fos.write(dataDel.getBytes());
            
        // receive_date
        datum = attributes[2];
        
        if (datum != null) {
            Date receiveDate = datum.dateValue();
            if (receiveDate != null) {
                String receiveDateStr = dateFormat.format(receiveDate);
                fos.write(receiveDateStr.getBytes());               
            }
        }
        
        fos.write(dataDel.getBytes());
        
        // correlation_id
        datum = attributes[3];
        
        if (datum != null) {
            String correlationId =datum.stringValue();
            if ((correlationId !=null) && (!"".equalsIgnoreCase(correlationId))) 
                fos.write(correlationId.getBytes());
            }
        
        fos.write(dataDel.getBytes());
            
        // parameter_list
        datum = attributes[4];
        
        if (datum!=null){
            ARRAY parameterArray = (ARRAY)datum;        
            Datum[] parameterData = parameterArray.getOracleArray();
            boolean isFirst = true;
            for (Datum t: parameterData){
                // A separator is added only between parameters, on top of the two that each
                // parameter writes itself.
                if (! isFirst) 
                    fos.write(dataDel.getBytes());
                else
                    isFirst = false;             
                APPS_WF_PARAMETER_T wfParameter = new APPS_WF_PARAMETER_T();
                wfParameter.setJdbcObject(t);
                wfParameter.writeToStream(fos, dataDel, tableName, folderPath);  
            }
        }
            
        fos.write(dataDel.getBytes());
            
        // event_name
        datum = attributes[5];
        
        if (datum != null) {
            String eventName = datum.stringValue();
            if ((eventName != null) && (!"".equalsIgnoreCase(eventName)))
                fos.write(eventName.getBytes());
        }    
        fos.write (dataDel.getBytes());
                 
        // event_key
        datum = attributes[6];
        if (datum !=null) {
            String eventKey = datum.stringValue();
            if ((eventKey != null) && (!"".equalsIgnoreCase(eventKey))) 
                fos.write(eventKey.getBytes());
            }
        fos.write(dataDel.getBytes());
                
        // event_data
        datum = attributes[7];
        if(datum != null){
            Clob clobData = (Clob)datum;
            if (clobData != null){
                // The CLOB is copied in the same 1024-character chunks, and the reader is closed
                // in finally.
                BufferedReader br = new BufferedReader(clobData.getCharacterStream());             
                try {
                int size = 0;              
                size = (int)clobData.length();
                int bytesRead = 0;
                char charBuf[] = new char[1024];
                while(true) {
                    bytesRead = br.read(charBuf);
                    if(bytesRead > 0)
                        fos.write(new String(charBuf,0,bytesRead).getBytes());
                    else
                        break;
                }    
                } finally {
                    br.close();
                }
            }   
        }
        fos.write(dataDel.getBytes());
    
        // from_agent
        datum = attributes[8];
        // The agent writes NAME and SYSTEM, each followed by dataDel, before the separator below
        // closes this field.
        if (datum != null) {
            APPS_WF_AGENT_T fromAgent = new APPS_WF_AGENT_T();
            fromAgent.setJdbcObject(datum);
            fromAgent.writeToStream(fos, dataDel, tableName, folderPath);
        }
        fos.write(dataDel.getBytes());
        
        // to_agent
        datum = attributes[9];
        if (datum!=null) {
            APPS_WF_AGENT_T toAgent = new APPS_WF_AGENT_T();
            toAgent.setJdbcObject(datum);
            toAgent.writeToStream(fos, dataDel, tableName, folderPath);
        }
        fos.write(dataDel.getBytes());
        
        // error_subscription
        datum = attributes[10];
        // The error subscription is written as the datum's raw bytes, not converted to a string.
        if(datum != null && datum.getBytes() != null)
            fos.write(datum.getBytes());
        fos.write(dataDel.getBytes());
        
        // error_message
        datum = attributes[11];
        if(datum != null) {
            String errorMessage = datum.stringValue();
            if ((errorMessage != null) && (!"".equalsIgnoreCase(errorMessage)))
                fos.write(errorMessage.getBytes());
        }
        fos.write(dataDel.getBytes());

        // error stack
        datum = attributes[12];
        if (datum!=null) {
            String errorStack = datum.stringValue();
            if ((errorStack != null) && (! "".equalsIgnoreCase(errorStack))) 
                fos.write(errorStack.getBytes());
            }
        fos.write(dataDel.getBytes());
    }

    /**
     * Stores the pattern that both writers later apply to SEND_DATE and RECEIVE_DATE.
     */
    @Override
    public void setDateFormat (String dateFormat){
        this.dateFormat = dateFormat;
    }
}
