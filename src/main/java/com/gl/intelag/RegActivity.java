/*
 * Registration form that checks the account and password fields, then calls vsspRegisterAcc with
 * the server address and port from the default preferences, falling back to the srv_addr string
 * and 9000. The server's return code picks a toast. The verification-code field stays hidden until
 * the server asks for a code, and a successful registration closes the screen.
 */
package com.gl.intelag;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gl.qclt.VsspHd;

public class RegActivity extends Activity {
    private VsspHd vssp;
    private EditText pwd;
    private EditText pwd2;
    private EditText user;
    private EditText code;
    private EditText email;

	/**
	 * Messages indexed by the adjusted return code: 0 registration failed, 1 succeeded, 2 enter
	 * the verification code, 3 account already registered, 4 wrong verification code.
	 */
	private static final String[] rspString = {"注册失败", "注册成功",
		"请输入验证码", "该账号已被注册", "验证码错误" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        user = (EditText)findViewById(R.id.editText1);
        pwd = (EditText)findViewById(R.id.editText2);
        pwd2 = (EditText)findViewById(R.id.editText3);
        code = (EditText)findViewById(R.id.editText4);
        email = (EditText)findViewById(R.id.EditText01);
        
        code.setVisibility(View.GONE);

        vssp = new VsspHd();

        Button btn = (Button)findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String userS = user.getText().toString();
				if (userS.isEmpty()) {
					showInfo("请输入账号");
					return;
				}
				String pwdS = pwd.getText().toString();
				if (pwdS.isEmpty()) {
					showInfo("请输入密码");
					return;					
				} 
				String pwd2S = pwd2.getText().toString();
				if (!pwdS.equals(pwd2S)) {
					showInfo("密码不一致");
					return;
				}
				String codeS = code.getText().toString();
				String emailS = email.getText().toString();

	            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	            String addr = preference.getString("addr", getString(R.string.srv_addr));
	            // The stored port must parse as an int, or parseInt below throws
	            // NumberFormatException.
	            String port = preference.getString("port", "9000");

				
	            int ret = vssp.vsspRegisterAcc(addr, Integer.parseInt(port), userS, pwdS, emailS, codeS);
				// Server codes 0..3 shift up by one to index the messages, and anything else maps
				// to failure. For example, code 1 becomes index 2, which asks for a code; code -1
				// or 7 becomes index 0.
				if (ret < 0 || ret > 3) {
					ret = 0;
				}else {
					ret++;
				}
				showInfo(rspString[ret]);
				
				// Index 2 reveals the code field so the next tap sends a code; index 1 means
				// success and closes the screen.
				if (2 == ret) {
					code.setVisibility(View.VISIBLE);
				}
				else if (1 == ret) {
					code.setVisibility(View.GONE);
					finish();
				}
			}});
    }
    private void showInfo(String msg) {
		Toast t= Toast.makeText( getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
    
}
