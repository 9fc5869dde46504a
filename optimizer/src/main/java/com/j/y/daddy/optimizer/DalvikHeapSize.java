/*
 * Builds a dialog with three spinners for the Dalvik heap start size, growth limit and heap size.
 * Each spinner offers a range picked from the total RAM parsed out of /proc/meminfo, and starts on
 * the value getprop currently reports. DalvikHeapSizeDialog reads the memory total, calls
 * getCurrentValue to fill the c_ fields and the label, and then fills the spinner fields and shows
 * the dialog. Pressing OK calls setDalvikHeapSize, which reads those same spinner fields, so it
 * relies on the dialog having been built first.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DalvikHeapSize {
    
    // ****************************************************************************
    // Focal Controls
    // ****************************************************************************
    private static Context currActivity = null; 										// Current Activity
    /**
     * Inflated dialog layout holding the spinners, btn1, btn2 and the aplyText label; the context
     * is also taken from it.
     */
    private View layoutPub = null;														// Layout
    /**
     * Assigned by DalvikHeapSizeDialog and read later by setDalvikHeapSize when OK is pressed.
     */
    private Spinner startspinner,growspinner,sizespinner;								// spinner Object
    /**
     * Position of the current property value within each list, or -1 when the value matches no
     * entry.
     */
    private int startIndex,growIndex,sizeIndex;											// spinner Index
    /**
     * Property values read by getCurrentValue; an empty string marks a property that could not be
     * read, which disables its spinner.
     */
    private String c_startsize = "",c_growsize = "",c_size = "";						// Current Value

    // ****************************************************************************
    // Common Functions
    // ****************************************************************************
    public DalvikHeapSize(Context context,View layoutView){
        this.layoutPub = layoutView;
        // The context comes from the layout view, not from the parameter, and goes into a static
        // field, so the latest instance sets it for every instance.
        currActivity = layoutPub.getContext();
    }

    public void DalvikHeapSizeDialog(){
        // Stays 0 if reading or parsing the memory total fails, which selects the smallest size
        // tier below.
        long mtotalSize = 0;
        try{
            /** getMemTotal */
            String memTotal = "";
            memTotal = Main.OCOM.ExcuteProcessResult("cat /proc/meminfo");
            // Takes the first line of the meminfo text, strips spaces, keeps what follows the
            // colon and drops the unit, so "MemTotal:   1024000 kB" becomes "1024000".
            memTotal = memTotal.split("\n")[0].replaceAll(" ", "").split(":")[1].replaceAll("KB", "").replaceAll("kB", "").replaceAll("Kb", "").replaceAll("kb", "").trim();
            // Kilobytes to megabytes by integer division, so 1024000 gives 1000.
            mtotalSize = Long.parseLong(memTotal) / 1024;
        }catch(Exception e1){
            // This block returns only when logging or alerting itself throws; otherwise the dialog
            // is still built with mtotalSize at 0.
            try{
                Log.d(currActivity.getString(R.string.logerrtag),e1.toString());
                Main.OCOM.showAlert("1:" + e1.toString());
            }catch(Exception e){
                Log.d(currActivity.getString(R.string.logerrtag),e.toString());
                Main.OCOM.showAlert(e.toString());
                return;
            }
        }

        try{
            /** Get Current Vlaue */
            getCurrentValue();
            
            /** Loading to List */
            startIndex = -1;
            growIndex = -1;
            sizeIndex = -1;
            
            List<String> startList = new ArrayList<String>();
            List<String> growList = new ArrayList<String>();
            List<String> sizeList = new ArrayList<String>();
            
            // These starting values are replaced in every branch below; the end sizes have no
            // default because each branch assigns them.
            int startStartSize = 4; //4MB
            int startEndSize;
            int startIncrement = 4; //4MB
            
            int growStartSize = 16;
            int growEndSize;
            int growIncrement = 4;
            
            int sizeStartSize = 24;
            int sizeEndSize;
            int sizeIncrement = 4;
            
            // Tiers by total RAM in MB are under 256, under 512, under 1024 and the rest. A device
            // with 1000 MB gets start 8m to 32m, growth 32m to 64m by 4, and size 48m to 128m by
            // 8, which is 11 size entries.
            if(mtotalSize < 256){
                startStartSize = 4;
                startEndSize = 24;
                startIncrement = 4;
                
                growStartSize = 16;
                growEndSize = 32;
                growIncrement = 4;
                
                sizeStartSize = 24;
                sizeEndSize = 64;
                sizeIncrement = 4;
            }else if(mtotalSize < 512){
                startStartSize = 4;
                startEndSize = 24;
                startIncrement = 4;
                
                growStartSize = 16;
                growEndSize = 32;
                growIncrement = 4;
                
                sizeStartSize = 24;
                sizeEndSize = 72;
                sizeIncrement = 4;
            }else if(mtotalSize < 1024){
                startStartSize = 8;
                startEndSize = 32;
                startIncrement = 4;
                
                growStartSize = 32;
                growEndSize = 64;
                growIncrement = 4;
                
                sizeStartSize = 48;
                sizeEndSize = 128;
                sizeIncrement = 8;
            }else{
                startStartSize = 8;
                startEndSize = 32;
                startIncrement = 4;
                
                growStartSize = 32;
                growEndSize = 128;
                growIncrement = 8;
                
                sizeStartSize = 64;
                sizeEndSize = 256;
                sizeIncrement = 8;
            }
            
            // Each list holds entries such as "8m", with x counting positions. A current value of
            // "16m" in the 4m to 24m list (6 entries) gives index 2; the match ignores case and
            // surrounding spaces.
            for (int i=startStartSize, x=0; i<=startEndSize; i+=startIncrement, x++){
                startList.add( String.valueOf(i) +"m" );
                if(c_startsize.trim().equalsIgnoreCase( String.valueOf(i) +"m")){
                    startIndex = x;
                }
            }
            for (int i=growStartSize, x=0; i<=growEndSize; i+=growIncrement, x++){
                growList.add( String.valueOf(i) +"m" );
                if(c_growsize.trim().equalsIgnoreCase( String.valueOf(i) +"m")){
                    growIndex = x;
                }
            }
            for (int i=sizeStartSize, x=0; i<=sizeEndSize; i+=sizeIncrement, x++){
                sizeList.add( String.valueOf(i) +"m" );
                if(c_size.trim().equalsIgnoreCase( String.valueOf(i) +"m")){
                    sizeIndex = x;
                }
            }
            
            try{
                startspinner = (Spinner)layoutPub.findViewById(R.id.startspinner);
                growspinner = (Spinner)layoutPub.findViewById(R.id.growspinner);
                sizespinner = (Spinner)layoutPub.findViewById(R.id.sizespinner);
                
                // With no current start size, the spinner gets no adapter and is disabled along
                // with btn1, and setDalvikHeapSize checks isEnabled to skip that property.
                if(c_startsize.equals("") == false){
                    ArrayAdapter<String> adapterArr1 = new ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_item , startList);
                    adapterArr1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    startspinner.setAdapter(adapterArr1);
                }else{
                    startspinner.setEnabled(false);
                    ((Button)layoutPub.findViewById(R.id.btn1)).setEnabled(false);
                }
                if(c_growsize.equals("") == false){
                    ArrayAdapter<String> adapterArr2 = new ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_item , growList);
                    adapterArr2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    growspinner.setAdapter(adapterArr2);
                }else{
                    growspinner.setEnabled(false);
                    ((Button)layoutPub.findViewById(R.id.btn2)).setEnabled(false);
                }
                
                // The size spinner is filled unconditionally, because every write path in
                // setDalvikHeapSize ends with the heapsize property.
                ArrayAdapter<String> adapterArr3 = new ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_item , sizeList);
                adapterArr3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sizespinner.setAdapter(adapterArr3);
            }catch(Exception e1){
                // Failures while filling the spinners are reported with a "2:" prefix, and the
                // dialog setup carries on.
                Log.d(currActivity.getString(R.string.logerrtag),e1.toString());
                Main.OCOM.showAlert("2:" + e1.toString());
            }
            
            startspinner.setSelection(startIndex);
            growspinner.setSelection(growIndex);
            sizespinner.setSelection(sizeIndex);

            /** View Setting */
            AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
            builder.setView(layoutPub);
            AlertDialog dialog = builder.create();
            dialog.setTitle(currActivity.getString(R.string.dalvikheapdialog));
            // OK applies the three selections through setDalvikHeapSize; Cancel only dismisses the
            // dialog.
            dialog.setButton(currActivity.getString(R.string.okapply), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    setDalvikHeapSize();
                }
            });
            dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch(Exception e){
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }
    }
    
    /**
     * Resets the three values and reads each one with getprop, turning a null result into an empty
     * string. It then shows the non-empty values after the dheapcomment text, joined by commas,
     * such as "8m, 96m, 256m".
     */
    private void getCurrentValue(){
        c_startsize = "";
        c_growsize = "";
        c_size = "";
        // All three reads share this try, so one failing read leaves the later properties empty.
        try{
            c_startsize = Main.OCOM.ExcuteProcessResult("getprop dalvik.vm.heapstartsize");
            c_growsize = Main.OCOM.ExcuteProcessResult("getprop dalvik.vm.heapgrowthlimit");
            c_size = Main.OCOM.ExcuteProcessResult("getprop dalvik.vm.heapsize");
        }catch(Exception e){
            // Ignore
        }
        
        if(c_startsize == null){
            c_startsize = "";
        }
        if(c_growsize == null){
            c_growsize = "";
        }
        if(c_size == null){
            c_size = "";
        }
        
        String currentMsg = "";
        if(c_startsize.equals("") == false){
            currentMsg += c_startsize;
        }
        if(c_growsize.equals("") == false){
            if(currentMsg.equals("") == false){
                currentMsg += ", ";
            }
            currentMsg += c_growsize;
        }
        if(c_size.equals("") == false){
            if(currentMsg.equals("") == false){
                currentMsg += ", ";
            }
            currentMsg += c_size;
        }
        currentMsg = currActivity.getString(R.string.dheapcomment) + " " + currentMsg;
        ((TextView)layoutPub.findViewById(R.id.aplyText)).setText(currentMsg);
    }
    
    /**
     * Writes start size, growth limit and heap size in that order. Each later write happens only
     * if the earlier call returned true, and a disabled spinner's property is skipped. Only the
     * heapsize call, which every path makes last, passes true as the final argument.
     */
    private void setDalvikHeapSize(){
        try{
            /** Settings */
            if(startspinner.isEnabled() == true){
                if(Main.OSYS.setPropValueScript("dalvik.vm.heapstartsize", startspinner.getSelectedItem().toString(),false,false,true,false) == true){
                    if(growspinner.isEnabled() == true){
                        if(Main.OSYS.setPropValueScript("dalvik.vm.heapgrowthlimit", growspinner.getSelectedItem().toString(),false,false,true,false) == true){
                            Main.OSYS.setPropValueScript("dalvik.vm.heapsize", sizespinner.getSelectedItem().toString(),false,false,true,true);
                        }
                    }else{
                        Main.OSYS.setPropValueScript("dalvik.vm.heapsize", sizespinner.getSelectedItem().toString(),false,false,true,true);
                    }
                }
            }else if(growspinner.isEnabled() == true){
                if(Main.OSYS.setPropValueScript("dalvik.vm.heapgrowthlimit", growspinner.getSelectedItem().toString(),false,false,true,false) == true){
                    Main.OSYS.setPropValueScript("dalvik.vm.heapsize", sizespinner.getSelectedItem().toString(),false,false,true,true);
                }
            }else{
                Main.OSYS.setPropValueScript("dalvik.vm.heapsize", sizespinner.getSelectedItem().toString(),false,false,true,true);
            }
        }catch(Exception e){
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }
    }
}
