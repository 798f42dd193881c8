/*
 * Lets the user compose text on a PaintView, adjusting color, fill or stroke, size, font and
 * style, then returns the result as a single saved frame. initViews looks up the views, builds the
 * option arrays and sets the initial labels, so it must run after setContentView and before any
 * click. onClick is the one listener for every button: it opens a picker dialog per option, whose
 * callback updates the matching index field, the PaintView and that button's label. The title
 * action saves the drawing under the media folder and returns frame and action extras to the
 * caller.
 */
package com.dorvevex.missyou.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.PaintView;

import app.drag.LayoutDialog;
import app.util.TypefaceFamilies;
import app.util.TypefaceStyles;
import app.view.ColorPickerDialog;
import app.view.NumberPickerDialog;

import java.io.File;
import java.util.ArrayList;

public class PaintsActivity extends AppCompatActivity implements View.OnClickListener {

    public PaintView paintView;
    public TextView backoutView;
    public TextView clearView;
    public TextView colorView;
    public EditText editText;
    public TextWatcher watcher;
    public TextView patternView;
    public TextView sizeView;
    public TextView fontView;
    public TextView styleView;
    public Button titleActionButton;

    /**
     * Opaque white; the color picker starts from it, and colorView's text shows it.
     */
    public int selectedColor=0xffffffff;//默认白色
    /**
     * Index into sizeOptions: 14 gives sizeOptions[14] = "75", that is 15 × 5.
     */
    public int sizeIndex =14;//默认75
    /**
     * Index shared by fontNames and typefaces; 0 is the default family.
     */
    public int fontIndex=0;
    /**
     * Index shared by styleNames and styleValues; 5 is the sixth pair added in initViews, normal.
     */
    public int styleIndex=5;

    /**
     * Sizes are held as strings for NumberPickerDialog and parsed back with Integer.parseInt when
     * applied.
     */
    public String[] sizeOptions;
    public String[] fontNames;//字体名称和风格的选项
    public String[] styleNames;
    /**
     * Same order as styleNames, so one index picks both a label and its style id.
     */
    public int[] styleValues;
    /**
     * Same order as fontNames.
     */
    public Typeface[] typefaces;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paints);
        // initViews calls findViewById, so the layout from setContentView must already be in
        // place.
        initViews();
    }

    @Override
    public void onClick(View v) {
        // Stays null for actions that need no dialog, and the show at the end skips those.
        Dialog dialog = null;
        switch (v.getId()) {
            case R.id.title_action:
                // Builds the path "<media folder>/tempimage"; mkdirs also creates any missing
                // parents.
                String tempDir=String.format("%s/%s", App.instance.getMediaFolder(),"tempimage");
                File dir=new File(tempDir);
                if (!dir.exists())
                    dir.mkdirs();
                // The drawing is written as 1.bin, and the extras tell the caller it is one frame
                // with action "add_text".
                paintView.saveBitmap(tempDir,"1.bin");
                Intent data = new Intent();
                data.putExtra("frames",1);//只要一帧
                data.putExtra("action","add_text");
                setResult(RESULT_OK, data);
                // The default onBackPressed finishes the activity after setResult, so the caller
                // receives RESULT_OK with these extras.
                onBackPressed();
                break;
            case R.id.click_clear:
                paintView.clear();
                break;
            case R.id.click_backout:
                paintView.undo();
                break;
            case R.id.click_color:
                // The picker opens at the current color; a pick updates the field, the paint and
                // the color button's text.
                dialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorPickListener() {
                    @Override
                    public void onColorPicked(int color) {
                        selectedColor=color;
                        paintView.setPaintColor(selectedColor);
                        colorView.setTextColor(selectedColor);
                    }
                },selectedColor);
                break;
            case R.id.click_pattern:
                //设置画笔模式，填充、描边
                dialog=new LayoutDialog(this, R.layout.dialog_select_textstyle, new int[]{R.id.click_stroke,R.id.click_fill,R.id.textstyle_main});
                dialog.setOwnerActivity(this);
                ((LayoutDialog)dialog).listener =new LayoutDialog.OnDialogClickListener(){
                    @Override
                    public void onDialogClick(LayoutDialog dialog, View clickView){
                        switch (clickView.getId()){
                            case R.id.click_stroke:
                                paintView.setPaintStyle(Paint.Style.STROKE);
                                patternView.setText(String.format("%s(%s)",getResources().getString(R.string.paints_click_pattern),getResources().getString(R.string.text_style_stroke)));
                                break;
                            case R.id.click_fill:
                                paintView.setPaintStyle(Paint.Style.FILL);
                                patternView.setText(String.format("%s(%s)",getResources().getString(R.string.paints_click_pattern),getResources().getString(R.string.text_style_fill)));
                                break;
                            case R.id.textstyle_main:
                                // LayoutDialog closes on every click; the main area only closes it.
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                break;
            case R.id.click_size:
                // The picker shows sizeOptions at the current index, and newVal is an index: 3
                // gives "20" and a text size of 20.
                dialog=new NumberPickerDialog(PaintsActivity.this, getResources().getString(R.string.title_text_size), new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                        // Unchanged values are ignored, so the paint and label update only on a
                        // real change.
                        if (oldVal!=newVal) {
                            //刷新界面上对应的项
                            sizeIndex =newVal;
                            paintView.setPaintTextSize(Integer.parseInt(sizeOptions[sizeIndex]));

                            sizeView.setText(String.format("%s(%d)",getResources().getString(R.string.paints_click_size),Integer.parseInt(sizeOptions[sizeIndex])));
                        }
                    }
                }, sizeIndex, sizeOptions);
                break;
            case R.id.click_font:
                dialog=new NumberPickerDialog(PaintsActivity.this, getResources().getString(R.string.title_text_font), new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                        if (oldVal!=newVal) {
                            //刷新界面上对应的项
                            fontIndex =newVal;
                            // One index picks both the typeface and its label, which relies on
                            // fontNames and typefaces sharing their order.
                            paintView.setPaintTypeface(typefaces[fontIndex]);

                            fontView.setText(String.format("%s(%s)", getResources().getString(R.string.paints_click_font), fontNames[fontIndex]));
                        }
                    }
                }, fontIndex, fontNames);
                break;
            case R.id.click_style:
                dialog=new NumberPickerDialog(PaintsActivity.this, getResources().getString(R.string.title_text_style), new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                        if (oldVal!=newVal) {
                            //刷新界面上对应的项
                            styleIndex =newVal;
                            // styleValues holds the TypefaceStyles ids in the same order as
                            // styleNames.
                            paintView.setPaintTypefaceStyle(styleValues[styleIndex]);

                            styleView.setText(String.format("%s(%s)",getResources().getString(R.string.paints_click_style), styleNames[styleIndex]));
                        }
                    }
                }, styleIndex, styleNames);
                break;
        }
        if(dialog!=null)
            dialog.show();
    }

    public void initViews(){
        paintView = (PaintView) findViewById(R.id.view_paint);
        backoutView = (TextView) findViewById(R.id.click_backout);
        clearView = (TextView) findViewById(R.id.click_clear);
        colorView = (TextView) findViewById(R.id.click_color);
        editText = (EditText) findViewById(R.id.edit_text);
        // The edit box starts empty, so its hint is drawn until text is typed; FILL matches the
        // initial pattern label set at the end.
        paintView.setText(editText.getHint().toString());//默认绘制编辑框的提示语
        paintView.setPaintStyle(Paint.Style.FILL);

        patternView = (TextView) findViewById(R.id.click_pattern);
        sizeView = (TextView) findViewById(R.id.click_size);
        fontView = (TextView) findViewById(R.id.click_font);
        styleView = (TextView) findViewById(R.id.click_style);
        titleActionButton=(Button)findViewById(R.id.title_action);

        //支持的文本风格名称和值
        ArrayList<String> names=new ArrayList<>();
        // Labels and ids are added in pairs, so each label lines up with its id, and the order
        // fixes the indexes that styleIndex uses.
        ArrayList<Integer> values=new ArrayList<>();
        TypefaceStyles style=new TypefaceStyles();
        names.add(style.bold.label);
        values.add(style.bold.styleId);
        names.add(style.boldItalicLeft.label);
        values.add(style.boldItalicLeft.styleId);
        names.add(style.boldItalicRight.label);
        values.add(style.boldItalicRight.styleId);
        names.add(style.italicLeft.label);
        values.add(style.italicLeft.styleId);
        names.add(style.italicRight.label);
        values.add(style.italicRight.styleId);
        names.add(style.normal.label);
        values.add(style.normal.styleId);
        styleNames=names.toArray(new String[]{});
        // names is cleared here and reused for the font labels.
        names.clear();
        styleValues = new int[values.size()];
        // Unboxes each Integer into the int array; the copy order does not affect the result.
        for(int i=styleValues.length-1;i>=0;i--){
            styleValues[i]=values.get(i);
        }

        //支持的字体名称
        TypefaceFamilies family=new TypefaceFamilies();
        names.add(family.defaultFamily.label);
        names.add(family.defaultBold.label);
        names.add(family.monospace.label);
        names.add(family.sansSerif.label);
        names.add(family.serif.label);
        fontNames=names.toArray(new String[]{});
        // Must list the typefaces in the same order as the font labels above.
        typefaces=new Typeface[]{family.defaultFamily.typeface,family.defaultBold.typeface,family.monospace.typeface,family.sansSerif.typeface,family.serif.typeface};

        //支持的文本大小、5-255
        sizeOptions=new String[51];//5到255，共51项
        // i runs from 1 to 51 and stores 5·i at i−1: i=1 puts "5" at index 0, and i=51 puts "255"
        // at index 50.
        for(int i=1;i<52;i++){
            sizeOptions[i-1]=""+i*5;
        }

        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty input falls back to the hint, so the PaintView always has text to draw.
                String text = editText.getText().toString();
                if (text.isEmpty()) {
                    text = editText.getHint().toString();
                }
                paintView.setText(text);
            }
        };
        editText.addTextChangedListener(watcher);
        // Every button shares this activity as its listener, and onClick dispatches by id.
        backoutView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        colorView.setOnClickListener(this);
        patternView.setOnClickListener(this);
        sizeView.setOnClickListener(this);
        fontView.setOnClickListener(this);
        styleView.setOnClickListener(this);
        titleActionButton.setOnClickListener(this);

        // The initial labels index the option arrays, so those arrays must be built first.
        colorView.setTextColor(selectedColor);
        patternView.setText(String.format("%s(%s)",getResources().getString(R.string.paints_click_pattern),getResources().getString(R.string.text_style_fill)));
        sizeView.setText(String.format("%s(%d)",getResources().getString(R.string.paints_click_size),Integer.parseInt(sizeOptions[sizeIndex])));
        fontView.setText(String.format("%s(%s)", getResources().getString(R.string.paints_click_font), fontNames[fontIndex]));
        styleView.setText(String.format("%s(%s)",getResources().getString(R.string.paints_click_style), styleNames[styleIndex]));
    }
}
