/*
 * Reformats a phone number held in an Editable in place: it strips the hyphens and puts new ones
 * between digit groups, but leaves any text that contains a space untouched. format first finds
 * the longest matching entry in a table of domestic prefixes, or if none matches, in a table of
 * feature codes. The matched entry decides which table the next part of the number is matched
 * against: international codes after certain dialing prefixes, domestic prefixes after certain
 * feature codes, otherwise none. The digits left over are split into groups of up to four, with
 * any short group first. compareString tests one table entry against the digits and searchchar
 * counts a character; both serve format.
 */
package com.motorola.internal;

import android.text.Editable;

// Korean phone number formatter.
public class KoreanPhoneNumberFormatter {
	
    /**
     * In the second stage the count of digits left, modulo this value, sizes the first group, and
     * every later group has this length.
     */
    static private int PN_SEPUNIT_LEN = 4; // length of a digit group in the remaining number.
    /**
     * Caps how many chars are copied into saSrc and sizes both char buffers; it is also part of
     * the check that one more hyphen still fits.
     */
    static private int PN_MAX_DISPNUM = 32; // this is a total length of the Korean string.
    /**
     * siCnt is checked against this bound before a hyphen is added; the separate check on hyphens
     * already in psDst stops insertion sooner, at two.
     */
    static private int PN_MAX_HYPHEN  = 3; // this is the maximum number of '-' in the Korean string
	   
    // this method is a method to format visible-representation of the phone number string.
    
static public void format(Editable giNumberBuffer) {
	
	    int siNumLen = 0;    // length of a given phone number buffer
	    int siIdx   = 0;     // number of digits already copied to the destination
	    int siCnt   = 0;     // number of hyphens inserted
	    int siMaxIdx = 0;    // index of the longest prefix matched so far
	    // Count of spaces in the input; any nonzero count skips all formatting and leaves the
	    // buffer as it was.
	    int siSpaceCnt = 0;

        // saSrc holds the input chars. saOrg is a window onto saSrc starting at siIdx; it is
        // refilled before each compare or emit, and here it gets the full PN_MAX_DISPNUM chars
        // because siIdx is still 0.
        char saSrc[] = new char[PN_MAX_DISPNUM];
        char saOrg[] = new char[(PN_MAX_DISPNUM - siIdx)];
        
        // International codes, domestic prefixes and feature codes
        String giTelNumStr[] = {"",     "1",    "124",  "1242", "1246", "1264", "1268", "1340",
                               "1345", "1441", "1473", "1649", "1664", "1670", "1671", "1758",
                               "1767", "1787", "1808", "1809", "1868", "1869", "1876", "1907",
                               "20",   "212",  "213",  "216",  "218",  "220",  "221",  "222",
                               "223",  "224",  "225",  "226",  "227",  "228",  "229",  "230",
                               "231",  "232",  "233",  "234",  "235",  "236",  "237",  "238",
                               "239",  "240",  "241",  "242",  "243",  "244",  "245",  "246",
                               "247",  "248",  "249",  "250",  "251",  "252",  "253",  "254",
                               "255",  "256",  "257",  "258",  "260",  "261",  "262",  "263",
                               "264",  "265",  "266",  "267",  "268",  "269",  "27",   "290",
                               "291",  "297",  "298",  "299",  "30",   "31",   "32",   "33",
                               "34",   "3428", "350",  "351",  "35191","352",  "353",  "354",
                               "355",  "356",  "357",  "358",  "359",  "36",   "370",  "371",
                               "372",  "373",  "374",  "375",  "376",  "377",  "378",  "380",
                               "381",  "385",  "386",  "387",  "389",  "39",   "396",  "40",
                               "41",   "420",  "421",  "423",  "43",   "44",   "45",   "46",
                               "47",   "48",   "49",   "500",  "501",  "502",  "503",  "504",
                               "505",  "506",  "507",  "508",  "509",  "51",   "52",   "53",
                               "54",   "55",   "56",   "57",   "58",   "590",  "591",  "592",
                               "593",  "594",  "595",  "596",  "597",  "598",  "599",  "60",
                               "61",   "6191", "62",   "63",   "64",   "65",   "66",   "670",
                               "672",  "6723", "673",  "674",  "675",  "676",  "677",  "678",
                               "679",  "680",  "681",  "682",  "683",  "684",  "685",  "686",
                               "687",  "688",  "689",  "691",  "692",  "7",    "731",  "81",
                               "82",   "84",   "852",  "853",  "855",  "856",  "86",   "880",
                               "90",   "91",   "92",   "93",   "932",  "94",   "95",   "960",
                               "961",  "962",  "963",  "964",  "965",  "966",  "967",  "968",
                               "971",  "972",  "973",  "974",  "975",  "976",  "977",  "98",
                               "992",  "993",  "994",  "995",  "996",  "998",  "END"};    
                              
        // A pending match is emitted once a later entry is no longer than it, or fails and does
        // not start with it, so an extending entry such as "08217" has to follow "082" before any
        // unrelated entry.
        String giDomesticNumStr[] = {"", "001",  "002",  "00700","010","011", "012",  "015",  "016",  "017",
	                        "018",  "019",  "02",   "0303", "031", "032", "033",
	                        "041",  "042",  "043",  "0502", "0505","051", "052",
	                        "053",  "054",  "055",  "060",  "0600","061", "062",
	                        "063",  "064",  "080",  "081",  "082", "08217","083",
	                        "1333", "152424","1544","1577", "1588","+82","END"};
	                                             
        // Searched only when no domestic prefix matched; a match on *23#, *42#, *71, *72, *77 or
        // *78 sends the rest of the number to the domestic table.
        String giFeatureCodeStr[] = {"", "**114","*23#", "*42#", "*65",   "*71","*72", 
                         "*77",  "*78",  "END"};	                                             

        // Points at the table being scanned; its starting array is replaced before any entry is
        // read.
        String giCurStr[] = new String[230];
        // Filled with "a" below. No digit matches that, so switching to this table ends prefix
        // matching: its scan runs out without a match.
        String giNullStr[] = new String[230];

            siSpaceCnt = searchchar(giNumberBuffer, ' ');
            
            int pos = 0;       
            // Hyphens are removed first so the input's own grouping is thrown away; pos advances
            // only when nothing was deleted, because a delete shifts the next char down to pos.
            if( siSpaceCnt == 0 )
            {
                 while(pos<giNumberBuffer.length() )
                 {
                    if( giNumberBuffer.charAt(pos) =='-')
                    {
                        giNumberBuffer.delete(pos, pos+1);
                    }
                    else
                    {
                       pos++;
                    }
                 }
                 // ******************************1st process starts (known prefixes)********************
                for(int t=0;t<giNullStr.length;t++)
                  giNullStr[t] = "a";

                siNumLen = giNumberBuffer.length();
                if( siNumLen > PN_MAX_DISPNUM )
                    giNumberBuffer.delete(siNumLen-1, siNumLen);
                // Only a buffer shorter than PN_MAX_DISPNUM is copied whole into saSrc; a longer
                // one contributes its first PN_MAX_DISPNUM-1 chars.
                if( giNumberBuffer.length() < PN_MAX_DISPNUM )
                    giNumberBuffer.getChars(0,giNumberBuffer.length(), saSrc, 0);
                else
                {
                    giNumberBuffer.getChars(0,PN_MAX_DISPNUM-1, saSrc, 0);
                }
                
                // First fill of the window; the same copy is repeated each time siIdx moves
                // forward.
                for(int x = 0 ; x < saSrc.length-siIdx ; x++)
                {
                    saOrg[x] = saSrc[siIdx+x];
                }

                // psDst collects the formatted digits and hyphens; the cast requires that
                // subSequence on the given Editable returns an Editable.
                CharSequence targetStr = giNumberBuffer.subSequence(0, giNumberBuffer.length());
                Editable psDst = (Editable) targetStr;
                psDst.clear();
                // siSearchFlag becomes false when the first prefix is emitted, so the feature-code
                // pass runs only if the domestic pass found nothing; a number under two digits
                // skips prefix matching entirely.
                boolean siSearchFlag = true;
                int siResultLen=0;

                // domestic prefixes are searched first, then feature codes
                for(int pass = 1; siSearchFlag && pass < 3 && siNumLen >= 2; pass++)
                {
                    if(pass == 1)
                    {
                        giCurStr = giDomesticNumStr;
                    }
                    else if(pass == 2)
                    {
                        giCurStr = giFeatureCodeStr;
                    }

                    // Entry 0 ("") is skipped because entry starts at 1. entry == length means
                    // the table is exhausted, and a pending match is flushed then.
                    for(int entry = 1; entry <= giCurStr.length && siNumLen >= 1; entry++)
                    {
                        // With a match pending, reaching the end of the table or an entry no
                        // longer than that match means nothing longer can follow, so the match is
                        // emitted. Example: for 01012345678, "010" is pending when "011", also
                        // three long, comes up, so "010" is written and a hyphen follows.
                        if( siMaxIdx > 0 )
                        {
                            if( entry == giCurStr.length ||
                                giCurStr[entry].length() <= giCurStr[siMaxIdx].length() )
                            {
                                for(int i = 0 ; i < saSrc.length-siIdx ; i++)
                                    saOrg[i] = saSrc[siIdx+i];
                                // Writes the matched chars from the front of the window, then
                                // moves siIdx and siNumLen past them.
                                siResultLen = giCurStr[siMaxIdx].length();
                                String saSrcStr = new String(saOrg);
                                psDst.insert( psDst.length(), saSrcStr, 0, siResultLen );
                                siIdx += siResultLen;
                                siNumLen -= siResultLen;
                                if( siNumLen > 0 )
                                {
                                    int siHyphenCnt = searchchar(psDst, '-');
                                    // A hyphen is added only while digits remain, siCnt is under
                                    // its cap, the result still fits in PN_MAX_DISPNUM, and psDst
                                    // does not already hold two hyphens.
                                    if( siCnt < PN_MAX_HYPHEN && ( siIdx + siNumLen + siCnt + 1 ) <= PN_MAX_DISPNUM && siHyphenCnt != 2)
                                    {
                                        psDst.insert(psDst.length(), "-");
                                        siCnt++;
                                    }
                                }
                                // == compares references here; both sides are string literals,
                                // which Java interns, so equal entries match. The chosen table is
                                // scanned against the digits after the prefix: international codes
                                // after 001, 002 or 00700, domestic prefixes after the listed
                                // feature codes, otherwise the all-"a" table, which matches
                                // nothing.
                                siSearchFlag = false;
                                // choose the table for the next part of the number
                                if( giCurStr[siMaxIdx] == "001" ||
                                    giCurStr[siMaxIdx] == "002" ||
                                    giCurStr[siMaxIdx] == "00700")
                                {
                                    giCurStr = giTelNumStr;
                                }
                                else if( giCurStr[siMaxIdx] == "*23#" ||
                                    giCurStr[siMaxIdx] == "*42#" ||
                                    giCurStr[siMaxIdx] == "*71" ||
                                    giCurStr[siMaxIdx] == "*72" ||
                                    giCurStr[siMaxIdx] == "*77" ||
                                    giCurStr[siMaxIdx] == "*78")
                                {
                                    giCurStr = giDomesticNumStr;
                                }
                                else
                                {
                                    giCurStr = giNullStr;
                                }
                                siMaxIdx = 0;
                                // The loop increment makes entry 1 again, so the scan restarts on
                                // the newly chosen table.
                                entry = 0;
                                continue;
                            }
                        }
                        else if( entry == giCurStr.length )
                        {
                            // No match in this table. After continue, entry becomes length + 1,
                            // which ends the scan; the outer loop then tries the next pass if
                            // siSearchFlag is still true.
                            siMaxIdx = 0;
                            continue;
                        }

                        // An entry longer than the digits left cannot match; it only causes a
                        // pending match to be emitted, as above. Without continue, the loop
                        // increment still restarts the new table at entry 1.
                        if( giCurStr[entry].length() > siNumLen )
                        {
                            if( siMaxIdx > 0 )
                            {
                                for(int i = 0 ; i < saSrc.length-siIdx ; i++)
                                    saOrg[i] = saSrc[siIdx+i];
                                siResultLen = giCurStr[siMaxIdx].length();
                                String saSrcStr = new String(saOrg);
                                psDst.insert(psDst.length(), saSrcStr, 0, siResultLen);
                                siIdx += siResultLen;
                                siNumLen -= siResultLen;
                                if( siNumLen > 0 )
                                {
                                    int siHyphenCnt = searchchar(psDst, '-');
                                    if( siCnt < PN_MAX_HYPHEN &&( siIdx + siNumLen + siCnt + 1 ) <= PN_MAX_DISPNUM && siHyphenCnt != 2)
                                    {
                                        psDst.insert(psDst.length(), "-");
                                        siCnt++;
                                    }
                                }
                                siSearchFlag = false;
                                if( giCurStr[siMaxIdx] == "001" ||
                                    giCurStr[siMaxIdx] == "002" ||
                                    giCurStr[siMaxIdx] == "00700")
                                {
                                    giCurStr = giTelNumStr;
                                }
                                else if( giCurStr[siMaxIdx] == "*23#" ||
                                        giCurStr[siMaxIdx] == "*42#" ||
                                        giCurStr[siMaxIdx] == "*71" ||
                                        giCurStr[siMaxIdx] == "*72" ||
                                        giCurStr[siMaxIdx] == "*77" ||
                                        giCurStr[siMaxIdx] == "*78")
                                {
                                    giCurStr = giDomesticNumStr;
                                }
                                else
                                {
                                    giCurStr = giNullStr;
                                }
                                siMaxIdx = 0;
                                entry = 0;
                            }
                        }
                        else
                        {
                            for(int i = 0 ; i < saSrc.length-siIdx ; i++)
                                saOrg[i] = saSrc[siIdx+i];
                            // compareString returns 1 when the first entry-length chars of the
                            // window equal the entry, else 0.
                            int siResultConst = compareString(
                                        saOrg, (giCurStr[entry].toCharArray()), giCurStr[entry].length());

                            // A result of 0 is a mismatch. Once an entry no longer extends the
                            // earlier match, that longest match is emitted and the scan moves to
                            // the next table.
                            if( siResultConst == 0 )
                            {
                                // Example: for 0212345678, "02" is pending when "0303" fails and
                                // does not start with "02", so "02" is written with a hyphen and
                                // the all-"a" table takes over.
                                if( siMaxIdx > 0 && !giCurStr[entry].startsWith(giCurStr[siMaxIdx]) )
                                {
                                    for(int i = 0 ; i < saSrc.length-siIdx ; i++)
                                        saOrg[i] = saSrc[siIdx+i];
                                    siResultLen = giCurStr[siMaxIdx].length();
                                    String saSrcStr = new String(saOrg);
                                    psDst.insert(psDst.length(), saSrcStr, 0, siResultLen);
                                    siIdx += siResultLen;
                                    siNumLen -= siResultLen;
                                    if( siNumLen > 0 )
                                    {
                                        int siHyphenCnt = searchchar(psDst, '-');
                                        if( siCnt < PN_MAX_HYPHEN &&( siIdx + siNumLen + siCnt + 1 ) <= PN_MAX_DISPNUM && siHyphenCnt != 2)
                                        {
                                            psDst.insert(psDst.length(), "-");
                                            siCnt++;
                                        }
                                    }
                                    siSearchFlag = false;
                                    if( giCurStr[siMaxIdx] == "001" ||
                                        giCurStr[siMaxIdx] == "002" ||
                                        giCurStr[siMaxIdx] == "00700")
                                    {
                                        giCurStr = giTelNumStr;
                                    }
                                    else if( giCurStr[siMaxIdx] == "*23#" ||
                                            giCurStr[siMaxIdx] == "*42#" ||
                                            giCurStr[siMaxIdx] == "*71" ||
                                            giCurStr[siMaxIdx] == "*72" ||
                                            giCurStr[siMaxIdx] == "*77" ||
                                            giCurStr[siMaxIdx] == "*78")
                                    {
                                        giCurStr = giDomesticNumStr;
                                    }
                                    else
                                    {
                                        giCurStr = giNullStr;
                                    }
                                    siMaxIdx = 0;
                                    entry = 0;
                                }
                            }
                            else if( siMaxIdx == 0 || ( giCurStr[entry].length() > giCurStr[siMaxIdx].length() ) )
                            {
                                // A match becomes pending if none is pending yet or it is longer
                                // than the pending one.
                                siMaxIdx = entry;
                            }
                        }
                    }
                }

            // ******************************1st process ends******************************
            
                // ******************************2nd process starts (group remaining digits)******************************

                while( siNumLen > 0 )
                {
                    // Example: 7 digits left give 7 % 4 = 3, so 123 is written, then 4567; 8
                    // digits give 0, which becomes 4. So 0212345678 ends up as 02-1234-5678.
                    siMaxIdx = siNumLen % PN_SEPUNIT_LEN;

                    if( siMaxIdx <= 0 )
                    {
                        siMaxIdx = PN_SEPUNIT_LEN;
                    }

                    for(int i = 0 ; i < saSrc.length-siIdx ; i++)
                    {
                        saOrg[i] = saSrc[siIdx+i];
                    }
                    
                
                    String saSrcStr = new String(saOrg);                                        
                    psDst.insert(psDst.length(), saSrcStr, 0, siMaxIdx);                                  
                    siIdx += siMaxIdx;
                    siNumLen -= siMaxIdx;
                    if( siNumLen > 0 )
                    {
                        // Same hyphen rule as for prefixes. For *23#0212345678, the prefixes *23#
                        // and 02 use up both hyphens, so the rest stays as 12345678.
                        int siHyphenCnt = searchchar(psDst, '-');
                        if( siCnt < PN_MAX_HYPHEN && ( siIdx + siNumLen + siCnt + 1 ) <= PN_MAX_DISPNUM && siHyphenCnt != 2)
                        {
                            psDst.insert(psDst.length(), "-");
                            siCnt++;
                        }
                    }
                }
                // ******************************2nd process ends
                int i = 0;
                // Each hyphen in psDst is inserted at the same index in giNumberBuffer. Going left
                // to right, the earlier insertions have already shifted later positions into
                // place.
                for( i = 0; i < psDst.length(); i++)
                {
                    if( psDst.charAt(i) == '-')
                    {
                        giNumberBuffer.insert(i, "-");
                    }
                }

                // Removes hyphens from the end of the buffer one at a time, so the text never ends
                // in a hyphen.
                while( giNumberBuffer.length() > 0 )
                {
                    int len2 = giNumberBuffer.length();
                    if( giNumberBuffer.charAt(len2-1) == '-' )
                    {
                        giNumberBuffer.delete(len2-1, len2);
                    }
                    else
                        break;
                }

            } //if( siSpaceCnt == 0 ) ends
    }// format() ends
    
    
    //Compare Strings, 
    static int compareString(char strA[], char strB[], int ncount) {
      // Loops with no bound. It returns at ncount, at the first differing char, or at a NUL found
      // in both arrays at the same index. Callers pass the entry's length as ncount, so strB is
      // never read past its end.
      for(int i=0;;i++){
      
          if(i==ncount){  
              
              return 1;
          }
          // Iterate through the Strings checking for equality
          // If difference is found return mismatch
          if  (strA[i] !=strB[i]){  
              
              return 0;
          }
          // End of String hit with appropriate bytes, return full match 
          if  (strA[i]=='\0'){
             
              return 1;
          }
      }
  }

    
   /**
    * Counts every occurrence of cKey in pcstr; format uses it for spaces in the input and for
    * hyphens already in psDst.
    */
   static int searchchar(Editable pcstr, char cKey)
    {
        int i;
        int siTotalNo = 0;
           
        for( i = 0; i < pcstr.length(); i++)
        {
            if( cKey == pcstr.charAt(i))
                siTotalNo++;
        }
        return siTotalNo;
    }
}
