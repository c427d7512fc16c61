package com.nortarix.android.bean;

import java.util.List;

/**
 * Wraps a VoterDto list under results. The accessors pass the list reference without copying.
 */
public class GetVotorDto extends BaseDto {

    private static final long serialVersionUID = -8328886489425070111L;
    
    private List<VoterDto> results;
    
    

    /**
     * @return the results
     */
    public List<VoterDto> getResults() {
        return results;
    }



    /**
     * @param results the results to set
     */
    public void setResults(List<VoterDto> results) {
        this.results = results;
    }

}
