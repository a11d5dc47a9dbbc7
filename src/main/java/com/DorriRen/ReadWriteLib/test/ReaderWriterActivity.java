package com.DorriRen.ReadWriteLib.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.DorriRen.ReadWriteLib.R;
import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.crypt.SimpleCripto;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

public class ReaderWriterActivity extends Activity{
    public EditText inputEdit;
    public EditText outputEdit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        inputEdit = (EditText)this.findViewById(R.id.input_edit); 
        outputEdit = (EditText)this.findViewById(R.id.output_edit);
        
        }

    @Override
    public void onResume() {
        super.onResume();
       
    }

    /**
     * This is a round trip: it encrypts the input, stores it, reads it back and shows the
     * decrypted text. Any exception is printed and empties the output, so no earlier result stays.
     */
    public void onLoadVehicleClick (View button)
    {
    		
    		try
    		{
    		String test = SimpleCripto.encrypt(inputEdit.getText().toString());
    		Storage.setValue("test33",test,StorageTypeEnum.SQLLITE_DATABASE, this);
    		// The Object cast selects valueOf(Object), so a null result becomes the text "null"
    		// instead of throwing.
    		String test2 = String.valueOf((Object) Storage.getValue("test33", StorageTypeEnum.SQLLITE_DATABASE, this,String.class));
    		outputEdit.setText( SimpleCripto.decrypt(test2));

    		}catch(Exception e)
    		{
    		e.printStackTrace();
    		outputEdit.setText("");
    		}
    }
}
