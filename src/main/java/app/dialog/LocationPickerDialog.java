/*
 * Two linked wheel pickers for choosing a weather location, first the province and then the city.
 * Confirming stores the choice, tells an optional listener and dismisses the dialog. The
 * constructor preselects the cached location by matching its city name across all provinces.
 * show() fills both wheels from provinceIndex and cityIndex. Each wheel change updates those
 * indices and selectedLocation; a province change also resets the city to its first entry and
 * rebuilds the city wheel.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;

import com.lczmlc.marshmallow_home.R;

import java.util.List;

public class LocationPickerDialog extends BaseDialog {
   public NumberPicker provincePicker;
   public NumberPicker cityPicker;
   public int provinceIndex = 0;
   public int cityIndex = 0;
   public WeatherUtils.Location selectedLocation;
   public OnLocationSelectListener listener = null;
   /**
    * Loaded once per dialog and indexed at position 0 when nothing is cached, so it must hold at
    * least one province with at least one city.
    */
   public final List<WeatherUtils.Province> provinces = WeatherUtils.getProvinces();

   public LocationPickerDialog(Context context) {
      super(context);
      WeatherUtils.Location cached = WeatherUtils.getLocation();
      if (cached != null) {
         boolean found = false;

         // The nested search stops at the first city whose name equals the cached one. A match at
         // the third city of the second province sets the indices to 1 and 2.
         for (int i = 0; i < this.provinces.size(); i++) {
            WeatherUtils.Province province = this.provinces.get(i);
            List<WeatherUtils.Location> cities = province.getCities();

            for (int j = 0; j < cities.size(); j++) {
               WeatherUtils.Location city = cities.get(j);
               if (city.getCity().equals(cached.getCity())) {
                  this.provinceIndex = i;
                  this.cityIndex = j;
                  found = true;
                  break;
               }
            }

            if (found) {
               break;
            }
         }
      }

      // If no location is cached or none matched, both indices are still 0 and the first city of
      // the first province is chosen.
      this.selectedLocation = this.provinces.get(this.provinceIndex).getCities().get(this.cityIndex);
   }

   public final WeatherUtils.Province getProvince(int position) {
      return position >= 0 && position < this.provinces.size() ? this.provinces.get(position) : null;
   }

   @Override
   public void initViews() {
      super.initViews();
      this.provincePicker = (NumberPicker) this.findViewById(R.id.province);
      this.cityPicker = (NumberPicker) this.findViewById(R.id.city);
   }

   public final void setupListeners() {
      LocationPickerDialog dialog = this;
      this.findViewById(R.id.btn_ok).setOnClickListener(v -> dialog.onConfirmClick(v));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dialog_location);
      this.initViews();
      this.setupListeners();
   }

   private void onConfirmClick(View v) {
      this.confirm();
   }

   public final void confirm() {
      // The choice is saved before the listener runs, so the listener already sees it in storage.
      StorageUtil.putLocation(this.selectedLocation);
      if (this.listener != null) {
         this.listener.onLocationSelected(this.selectedLocation);
      }

      this.dismiss();
   }

   @Override
   public void show() {
      super.show();
      // The wheels are filled here rather than in the constructor because their views exist only
      // after onCreate, which runs inside the first super.show().
      this.setupProvincePicker();
      this.setupCityPicker(this.provinces.get(this.provinceIndex));
   }

   public LocationPickerDialog setOnLocationSelectListener(OnLocationSelectListener listener) {
      this.listener = listener;
      return this;
   }

   private void onProvinceChanged(NumberPicker picker, int oldVal, int newVal) {
      this.provinceIndex = newVal;
      // A new province always starts at its first city, since the old city index may not exist in
      // the new list.
      this.cityIndex = 0;
      WeatherUtils.Province province = this.getProvince(newVal);
      // getProvince returns null only for positions out of range, and the wheel's 0 to size-1
      // range keeps newVal inside the list.
      this.selectedLocation = province.getCities().get(this.cityIndex);
      this.setupCityPicker(province);
   }

   private void onCityChanged(WeatherUtils.Province province, NumberPicker picker, int oldVal, int newVal) {
      this.cityIndex = newVal;
      this.selectedLocation = province.getCities().get(this.cityIndex);
   }

   public final void setupCityPicker(WeatherUtils.Province province) {
      int size = province.getCities().size();
      String[] displayedValues = new String[size];

      for (int i = 0; i < province.getCities().size(); i++) {
         displayedValues[i] = province.getCities().get(i).getCity();
      }

      // Clearing the old labels first lets the maximum change freely, without the wheel indexing
      // the previous city array, which may be shorter than the new range.
      this.cityPicker.setDisplayedValues(null);
      // With the minimum left at 0, a province with 4 cities gives the values 0 to 3.
      this.cityPicker.setMaxValue(size - 1);
      this.cityPicker.setDisplayedValues(displayedValues);
      this.cityPicker.setValue(this.cityIndex);
      LocationPickerDialog dialog = this;
      // The listener captures this province, so it is replaced every time the city wheel is
      // rebuilt.
      this.cityPicker.setOnValueChangedListener((picker, i, i2) -> dialog.onCityChanged(province, picker, i, i2));
   }

   public final void setupProvincePicker() {
      int size = this.provinces.size();
      String[] displayedValues = new String[size];

      for (int i = 0; i < this.provinces.size(); i++) {
         displayedValues[i] = this.provinces.get(i).getName();
      }

      this.provincePicker.setDisplayedValues(null);
      this.provincePicker.setMaxValue(size - 1);
      this.provincePicker.setDisplayedValues(displayedValues);
      this.provincePicker.setValue(this.provinceIndex);
      LocationPickerDialog dialog = this;
      this.provincePicker.setOnValueChangedListener((picker, i, i2) -> dialog.onProvinceChanged(picker, i, i2));
   }

   public interface OnLocationSelectListener {
      void onLocationSelected(WeatherUtils.Location location);
   }
}
