package com.tornevex.ketoscanmini.fragments;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public void getData(){
        //각 Fragment 에서 구현
    }

    public void setChangeChartType(){

    }

    // MPAndroidChart Y 축 최대값 계산
    public int getGraphMaxValue(int min, int max){
        if(min< 0) min = 0;

        int gap = max-min;

        // The step is never zero: a gap under 20 uses 1, and any larger gap gives gap/10 of at
        // least 2. A negative min is clamped to 0 first.
        int cnt;

        // 최대,최소 값 간의 차이가 20미만인경우는 1씩 증가.
        // [0, 1, 2, 3, 4]
        if(gap < 20) {
            cnt = 1;
        } else {
            // 기본은 차이를 10으로 나눈 값만큼 증가
            cnt = gap/10;
            // 나눈 값이 5보다 크고 20보다 작다면 10씩 증가
            if(cnt > 5 && cnt < 20) cnt = 10;
        }

        /**
         * MPAndroidChart 구간 넉넉하게 1개 더해줌
         * */
        int max_div = (gap/cnt) + 1;
        // Example: min 0 and max 55 give a step of 5 and 12 steps, so the top is 60.
        int return_max = min + (max_div*cnt);


        // 값이 위에서 정한 최대값보다 크다면 한 구간 더 늘려준다.
        if(max > return_max){
            return_max += cnt;
        }
        return return_max;
    }
}
