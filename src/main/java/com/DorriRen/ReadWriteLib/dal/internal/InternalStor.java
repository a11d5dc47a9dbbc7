/*
 * Stores typed values under string keys in one private app file, named after the package, that
 * holds a serialized ArrayList of KeyValue entries. GetValue reads the whole list through
 * FindKeyValue and returns the first entry whose key matches. PutValue reads the list if the file
 * exists, overwrites the first match or appends a new entry, then rewrites the whole file. Each
 * call reopens the file, and nothing is cached between calls. Errors are printed and swallowed, so
 * GetValue then yields null, and a failed read in PutValue skips the write.
 */
package com.DorriRen.ReadWriteLib.dal.internal;

import android.content.Context;

import com.DorriRen.ReadWriteLib.dal.IDal;
import com.DorriRen.ReadWriteLib.model.KeyValue;
import com.DorriRen.ReadWriteLib.model.KeyValueList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class InternalStor <T> implements IDal<T> {
	
	private Context m_context;
	/**
	 * GetValue casts the stored object to this class, so a value saved with another type makes the
	 * cast throw ClassCastException.
	 */
	private Class<T> retType;
	
	public InternalStor(Context c,Class<T> type)
	{
		this.m_context = c;	
		this.retType = type;
	}

	@Override
	public T GetValue(String key) {
		Object o = null;
		try
		{
			KeyValueList lista = FindKeyValue(key);
			for(int i=0;i<lista.getListValues().size();i++)
			{
				if(lista.getListValues().get(i).getKey().equals(key))
				{
					
					o = lista.getListValues().get(i).getValue();
					break;
				}
			}	
	    
	    
        } catch (FileNotFoundException e) {
		        e.printStackTrace();
        
        } catch (StreamCorruptedException e) {
		        e.printStackTrace();
        
        } catch (IOException e) {
		        e.printStackTrace();
        
        } catch (ClassNotFoundException e) {
		        e.printStackTrace();
        
        }

		// Casting null returns null, so a missing key or a failed read both give null.
		return retType.cast(o);
	}

	/**
	 * Deserializes the entire file into a fresh KeyValueList; the cast of readObject's result is
	 * unchecked, so a file holding another type fails only later, when entries are used.
	 */
	private KeyValueList FindKeyValue(String key) throws FileNotFoundException,
                    StreamCorruptedException, IOException, OptionalDataException,
                    ClassNotFoundException {
	        FileInputStream fis = m_context.openFileInput(m_context.getPackageName());
	        try {
			    ObjectInputStream is = new ObjectInputStream(fis);
			    KeyValueList lista = new KeyValueList();
			    lista.setListValues(((ArrayList<KeyValue>)is.readObject()));
			    is.close();
		        return lista;
	        } finally {
		        // The finally block closes the file stream even when deserialization throws.
		        fis.close();
	        }
        }

	@Override
	public void PutValue(String key, T value) {
       
		Boolean found = false;
		try
		{
			KeyValueList lista = new KeyValueList();
		    // getFileStreamPath names the same file that openFileInput and openFileOutput use, so
		    // checking exists() avoids a FileNotFoundException on the first write.
		    File f = m_context.getFileStreamPath(m_context.getPackageName());
		    
		    //Lee el archivo si existe
		    if(f.exists())
		    {
			    lista = FindKeyValue(key);
			    for(int i=0;i<lista.getListValues().size();i++)
			    {
				    if(lista.getListValues().get(i).getKey().equals(key))
				    {
					    //pisa el valor
					    lista.getListValues().get(i).setValue(value);
					    found = true;
					    break;
				    }
			    }	
		    }
		    
		    // Appending only when no key matched keeps at most one entry per key, as long as only
		    // this method writes the file.
		    if(!found)
		    {
			 KeyValue obj = new KeyValue();
			 obj.setKey(key);
			 obj.setValue(value);
			 lista.getListValues().add(obj);
 
		    }
		      // MODE_PRIVATE replaces the old contents, so the full updated list is written back
		      // each time.
		      FileOutputStream fos = m_context.openFileOutput(m_context.getPackageName(), Context.MODE_PRIVATE);
		      try {
			      ObjectOutputStream os = new ObjectOutputStream(fos);
			      os.writeObject(lista.getListValues());
			      os.close();
		      } finally {
			      fos.close();
		      }

	 
		}  catch (FileNotFoundException e) {
		        e.printStackTrace();
        
        } catch (StreamCorruptedException e) {
		        e.printStackTrace();
        
        } catch (IOException e) {
		        e.printStackTrace();
        
        } catch (ClassNotFoundException e) {
		        e.printStackTrace();
        
        }

}
}
