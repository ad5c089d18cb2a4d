/*
 * Asks the user to type a code for the PC carried in the launching intent and returns it to the
 * caller. createIntent packs the PC, a mode and a flag. onCreateContentView reads the PC and the
 * flag to fill in the name and show or hide the step message. The confirm button trims the entry,
 * marks an empty one with an error on the field, and otherwise finishes with RESULT_OK and the
 * code under the key "number".
 */
package com.fenmevik.remote;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.PCItem;

/**
 * 페어링 코드 입력 화면. mode 0 은 새 연결(릴레이 페어링), mode 1 은 PC 가 로그인 때 코드를 요구한 경우.
 * 입력한 코드는 결과 extra "number" 로 돌려줍니다.
 */
public class InputCodeActivity extends BaseActivity {
    /**
     * These keys are private, so callers have to build the intent through createIntent.
     */
    private static final String EXTRA_PC_ITEM = "pcItem";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_SHOW_STEP = "showStep";

    public static Intent createIntent(Context context, PCItem pcItem, int mode, boolean showStep) {
        Intent intent = new Intent(context, InputCodeActivity.class);
        intent.putExtra(EXTRA_PC_ITEM, pcItem);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_SHOW_STEP, showStep);
        return intent;
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, ViewGroup contentView, int contentId) {
        inflater.inflate(R.layout.act_input_code, contentView, true);
        setTitle(R.string.input_code_title);

        Intent intent = getIntent();
        PCItem pcItem = intent.getParcelableExtra(EXTRA_PC_ITEM);
        TextView nameView = findViewById(R.id.txt_name);
        if (pcItem != null) {
            // A non-empty alias is shown in place of the name. A missing PC hides the name view
            // instead of leaving it blank.
            nameView.setText(StringUtils.isEmpty(pcItem.alias) ? pcItem.name : pcItem.alias);
        } else {
            nameView.setVisibility(View.GONE);
        }
        // The flag defaults to false, so an intent without it hides the step message.
        findViewById(R.id.txt_message).setVisibility(intent.getBooleanExtra(EXTRA_SHOW_STEP, false) ? View.VISIBLE : View.GONE);

        final EditText codeField = findViewById(R.id.edit_text);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty; for example "  " becomes ""
                // and gets the error instead of a result.
                String number = codeField.getText().toString().trim();
                // 빈 코드는 보내지 않는다.
                if (StringUtils.isEmpty(number)) {
                    codeField.setError(getString(R.string.input_code_empty));
                    return;
                }
                // The result key is a literal, separate from the EXTRA_ constants used for the
                // launching intent.
                setResult(RESULT_OK, new Intent().putExtra("number", number));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GRApplication.getInstance().getTracker().trackScreen(this);
    }
}
