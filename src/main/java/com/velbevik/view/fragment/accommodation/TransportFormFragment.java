/*
 * Shows the form for creating or editing a car, private car, train or bus transport, and keeps the
 * host's validate button in step with the input. The transport type read in onCreate picks which
 * fields, hints and titles onViewCreated shows. Addresses come from AutoCompletePlaceDialog:
 * onPlaceSelected puts the address text on the address fields and stores LatLng, UTC offset, place
 * name and city as view tags, which updateContinueState checks and SaveTransportTask later sends.
 * When KY_DATA request data is in the arguments the form is in edit mode: onDateFragmentReady
 * fills the fields from it, getDateRange takes the dates from it, and the delete button is shown.
 */
package com.velbevik.view.fragment.accommodation;

import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.Navigator;
import com.velbevik.api.TransportRepository;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.VoyageQueries;
import com.velbevik.offline.ArgumentKeys;
import com.velbevik.offline.VoyageSync;
import com.velbevik.autocomplete.AutoCompletePlaceDialog;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.GeocoderUtils;
import com.velbevik.tools.PlaceUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.calendar.TowDateTravelWithTimeFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.fragment.flight.AddItemView;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * {@link TransportFormFragment} en charge de gerer l'interface utilisateur
 * concernant la création ou la modification d'un transport (voiture, train, bus)
 * via un formulaire.
 *
 * @see SaveTransportTask
 */
public class TransportFormFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, AutoCompletePlaceDialog.PlaceSelectionCallback, TowDateTravelWithTimeFragment.DateRangeListener, DateDialogs.DateChangeListener {


    /**
     * nom de la compagnie de transport
     */
    EditTextMtrip nameField;
    /**
     * sélection des dates de départ et d'arrivée
     */
    TowDateFragment dateFragment;
    /**
     * 出发/取车地址
     */
    AutoCompleteGooglePlaceEditText departureAddressField;
    /**
     * 汽车交付订单号
     */
    EditTextMtrip confirmationField;
    /**
     * 汽车返还订单地址
     */
    AutoCompleteGooglePlaceEditText arrivalAddressField;
    /**
     * 备注
     */
    EditTextMtrip noteField;
    /**
     * switch permettant de faire la liaison entre les arrivals / departures fields
     */
    SwitchButton sameAsPickUpSwitch;
    /**
     * Coordinator de layout en charge d'afficher de facon contextuel les notifications a l'utilisateur.
     */
    View coordinatorLayout;
    /**
     * bouton d'effacement d'un transport
     * 移除汽车订单
     */
    private WaitingButton deleteButton;
    /**
     * type de vehicule
     */
    EditTextMtrip carTypeField;
    /**
     * numero du train
     */
    EditTextMtrip transportNumberField;
    /**
     * numero du siege
     */
    EditTextMtrip seatNumberField;
    /**
     * class de train
     */
    EditTextMtrip classField;
    /**
     * geo-locator du transport
     */
    Geocoder geocoder;
    /***
     * type de transport : CAR, BUS, PRIVATE CAR, TRAIN
     */
    String transportType;

    /**
     * Looks up the widgets, then sets hints and visibility from transportType with
     * case-insensitive matching; it ends by wiring the delete task, refreshing the save state,
     * creating the geocoder and asking the host to revalidate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        departureAddressField = (AutoCompleteGooglePlaceEditText) view.findViewById(R.id.addressDepETM);
        confirmationField = (EditTextMtrip) view.findViewById(R.id.confirmationNumberETM);
        noteField = (EditTextMtrip) view.findViewById(R.id.noteET);
        carTypeField = (EditTextMtrip) view.findViewById(R.id.type_of_car_etm);
        View trainLayout = view.findViewById(R.id.train_layout);

        nameField = (EditTextMtrip) view.findViewById(R.id.nameETM);
        nameField.setCleanBtnOnClickListener(new CarSubmitListener(this));
        nameField.setErrorEnabled(false);
        // vérifie le nom lorsque l'utilisateur passe au champ suivant
        nameField.setOnEditorActionListener(new CarEditorActionListener(this));

        transportNumberField = (EditTextMtrip) view.findViewById(R.id.transportNumberETM);
        arrivalAddressField = (AutoCompleteGooglePlaceEditText) view.findViewById(R.id.carRentalArrTV);
        arrivalAddressField.setEditTextOnClickListener(new CarPickClickListener(this));
        departureAddressField.setEditTextOnClickListener(new CarClearClickListener(this));
        seatNumberField = (EditTextMtrip) view.findViewById(R.id.seat_number_ETM);
        classField = (EditTextMtrip) view.findViewById(R.id.class_number_ETM);

        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        arrivalAddressField.setCleanBtnOnClickListener(new CarCancelClickListener(this));
        departureAddressField.setCleanBtnOnClickListener(new CarHelpClickListener(this));

        TextView iconTV = (TextView) view.findViewById(R.id.iconTypeTV);
        iconTV.setText(ToastUtils.translateKey(transportType));
        //
        // textes selon le type de transport
        //
        if ("Car".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Car_rental_company));
            departureAddressField.setHint(getString(R.string.Pick_up_address));
            arrivalAddressField.setHint(getString(R.string.Drop_off_address));
        } else if ("Train".equalsIgnoreCase(transportType)) {
            nameField.setHint(getString(R.string.Railway_company));
            departureAddressField.setHint(getString(R.string.Departure_station));
            arrivalAddressField.setHint(getString(R.string.Arrival_station));
        }
        //
        // numéro de transport uniquement pour train et bus
        //
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            transportNumberField.setHint(getString(R.string.Transport__));
        } else {
            // Hidden for car, private car and any other type; SaveTransportTask also sends
            // transport_number only for train and bus.
            transportNumberField.setVisibility(View.GONE);
            view.findViewById(R.id.iconTransportNumberIV).setVisibility(View.GONE);
        }

        View arrivalContainer = view.findViewById(R.id.arrivalContainerLL);

        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {

            confirmationField.setHint(getString(R.string.Confirmation__));
            trainLayout.setVisibility(View.VISIBLE);

        } else if ("Car".equalsIgnoreCase(transportType)) {
            trainLayout.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Confirmation__));
        } else {
            trainLayout.setVisibility(View.GONE);
            // Types other than train, bus and car, private car among them, get the reservation
            // hint instead of the confirmation hint.
            confirmationField.setHint(getString(R.string.Reservation__));
        }
        //
        // champs spécifiques aux voitures
        //
        if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
            carTypeField.setVisibility(View.VISIBLE);


            TextView departureTitleTV = (TextView) view.findViewById(R.id.departureTitleTV);
            departureTitleTV.setText(R.string.Pick_up);

            TextView arrivalTitleTV = (TextView) view.findViewById(R.id.arrivalTitleTV);
            arrivalTitleTV.setText(R.string.Drop_off);

            // The arrival block starts hidden for car types; sameAsPickUpSwitch is assigned only
            // in this branch, so it stays null for train, bus and other types.
            arrivalContainer.setVisibility(View.GONE);

            sameAsPickUpSwitch = (SwitchButton) view.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickUpSwitch.setOnCheckedChangeListener(new CarToggleListener(arrivalContainer));
            view.findViewById(R.id.sameAsPickUpLL).setOnClickListener(new CarNextClickListener(this));

        } else {
            carTypeField.setVisibility(View.GONE);
            view.findViewById(R.id.sameAsPickUpLL).setVisibility(View.GONE);
            arrivalContainer.setVisibility(View.VISIBLE);
        }
        deleteButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        // The delete button appears only in edit mode, that is, when KY_DATA is present in the
        // arguments.
        deleteButton.setVisibility(StringUtils.isEmpty(getRequestData()) ? View.GONE : View.VISIBLE);
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean canStart() {
                // Deletion starts only if the activity reports a connection.
                return ((BaseMtripActivity)getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
            }

            @Override
            public Object execute() {
                return deleteTransport();
            }

            @Override
            public void onStart() {

            }

            @Override
            public boolean onResult(Object result) {
                if (isActivityGone())
                    return false;

                // execute returns deleteTransport's Boolean, which is only ever true or false, so
                // this unboxing gets a value.
                final boolean isDelete = (Boolean) result;
                if (isDelete) {
                    int newResId;
                    // Maps the exact, case-sensitive type to an index; only train and car have
                    // their own messages, and any other index, including -1, shows the generic
                    // Done text.
                    switch (transportType) {
                        case "Train":
                            newResId = 0;
                            break;
                        case "Car":
                            newResId = 1;
                            break;
                        case "Private car":
                            newResId = 2;
                            break;
                        case "Bus":
                            newResId = 3;
                            break;
                        default:
                            newResId = -1;
                    }
                    switch (newResId) {
                        case 0:
                            ToastUtils.show(
                                    getString(R.string.The_train_has_been_deleted), getActivity());
                            break;
                        case 1:
                            ToastUtils.show(
                                    getString(R.string.The_car_rental_has_been_deleted), getActivity());
                            break;
                        default:
                            ToastUtils.show(getString(R.string.Done), getActivity());
                    }

                    // Notifying and closing follow the same lookup order as SaveTransportTask: the
                    // listener on the activity first, and AddItemView on the parent fragment
                    // first.
                    if (getActivity() instanceof FormActionListener) {
                        ((FormActionListener) getActivity()).onTransportDeleted();
                    } else if (getParentFragment() instanceof FormActionListener) {
                        ((FormActionListener) getParentFragment()).onTransportDeleted();
                    }

                    if (getParentFragment() instanceof AddItemView) {
                        ((AddItemView) getParentFragment()).close();
                    }else if(getActivity() instanceof  AddItemView){
                        ((AddItemView)getActivity()).close();
                    }

                } else {
                    showMessage2(getString(
                            R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                            "info@guide.example"));
                }
                // True only when the delete call returned a non-null answer.
                return isDelete;
            }

            /**
             * 删除车辆的订单信息
             */
            private Boolean deleteTransport() {

                // Any non-null repository answer counts as success, after which the voyage is
                // reloaded with -1 as id; missing request data or any exception gives false.
                try {
                    String data = getRequestData();

                    if (!StringUtils.isEmpty(data)) {

                        JSONObject request = new JSONObject(data);
                        // Called only for its effect, and the returned helper is discarded. It and
                        // AppSettings.get() run before the repository call, in the same order
                        // the save task uses.
                        DatabaseHelper.getInstance(getContext());

                        AppSettings.get();

                        if (TransportRepository.delete(-1, request.optInt("id"), getContext()) != null) {
                            VoyageSync.loadVoyage(-1, true, (BaseMtripActivity) getActivity());
                            return true;
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e, false);
                }

                return false;
            }
        });


        // Refreshes the save state now only when the fragment is marked visible to the user; date
        // changes, list clicks and place selection refresh it later.
        if (getUserVisibleHint()) {
            updateContinueState();
        }
        // SaveTransportTask uses this geocoder to find a city when a location has no city tag.
        geocoder = GeocoderUtils.create(getActivity());

        if (getParentFragment() instanceof AddItemView) {
            ((AddItemView) getParentFragment()).updateValidation();
        }else if(getActivity() instanceof AddItemView){
            ((AddItemView)getActivity()).updateValidation();
        }
    }

    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One layout serves every transport type; onViewCreated hides the parts a type does not
        // use.
        return inflater.inflate(R.layout.add_a_car_fragment, container, false);
    }

    /*
     * 读取运输类型
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // transportType is read under the argument key NETWORK_3G_PING_SPEED_ID before any view
        // exists, and onViewCreated depends on it to shape the form.
        transportType = ArgumentKeys.getString("NETWORK_3G_PING_SPEED_ID",getArguments());

    }

    /**
     * 释放视图引用
     */
    @Override
    public void onDestroy() {
        // Drops the widget references; handleSaveResult null-checks the fields it re-enables, so a
        // result arriving after this does not fail there.
        super.onDestroy();

        departureAddressField = null;
        confirmationField = null;
        geocoder = null;
        deleteButton = null;
        coordinatorLayout = null;
        dateFragment = null;
        nameField = null;
        transportNumberField = null;
        sameAsPickUpSwitch = null;
        transportType = null;

    }

    /**
     * 目标:更新activity 保持按钮的状态
     * 当日期区间发生改变
     */
    @Override
    public void onDateChanged(long arrivalDate, boolean invert) {
        // Both arguments are ignored; any date change only recomputes the save state.
        updateContinueState();
    }
    /**
     * 更新保存按钮的状态
     */
    final void updateContinueState(){
        // Save needs a name, a location tag on nameField (set only by a departure place or the
        // prefill), a start time of at least 2 and an arrival address with a location tag; for car
        // and private car a checked switch replaces the arrival need. Example: car with name,
        // location, start date and switch on but no arrival enables save, while a train with the
        // same data is blocked.
        boolean enabledButton;

        boolean hasName =!StringUtils.isEmpty(nameField.getText().toString())
                && nameField.getTag()!=null;
        boolean isDateValid = hasName && (dateFragment ==null||(dateFragment.getStartTime()>=2));
        if(!"Car".equalsIgnoreCase(transportType) && !"Private car".equalsIgnoreCase(transportType)){
            enabledButton = !StringUtils.isEmpty(arrivalAddressField.getText().toString())
                && arrivalAddressField.getTag()!=null && isDateValid;
        }else{
            boolean isTowDateData = !StringUtils.isEmpty(arrivalAddressField.getText().toString()) && arrivalAddressField.getTag()!=null;
            // This branch runs only for the two types that assign sameAsPickUpSwitch in
            // onViewCreated.
            enabledButton = (isTowDateData||sameAsPickUpSwitch.isChecked()) && isDateValid;
        }
        //
        //更新activity中的保存按钮
        //
        if(getParentFragment() instanceof AddItemView){
            ((AddItemView)getParentFragment()).setValidateEnabled(enabledButton);
        }else if(getActivity() instanceof  AddItemView){
            ((AddItemView)getActivity()).setValidateEnabled(enabledButton);
        }
    }

    /**
     * 处理Dropdown中条目的选中事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View returnValue, int position,
                            long id) {

        // Ignores the click once the activity is gone.
        if (isActivityGone()) {
            return;
        }
        //
        // save Buttion状态（允许或不）
        //
        updateContinueState();

    }

    /**
     * 返回保存了车辆信息的Request Data
     */
    final String getRequestData(){
        // Null when there are no arguments or no KY_DATA; non-empty data means edit mode for the
        // form, the save task and the delete task.
        return getArguments()!=null ? getArguments().getString("KY_DATA"):null;
    }

    /**
     * 显示提示消息
     */
    void showMessage2(final String message){
        // The cast expects the host activity to be a BaseMtripActivity.
        Navigator.showMessage(message,(BaseMtripActivity) getActivity());
    }

    @Override
    public final TowDateTravelWithTimeFragment.DateRange getDateRange() {

        // In edit mode the saved departure and arrival strings are parsed with the shared
        // date-time format, and minDate becomes the later of the departure and the main voyage
        // start, with maxDate at the voyage end; any failure is logged and falls through to the
        // default range.
        String data = getRequestData();
        if(!StringUtils.isEmpty(data)){
            try{
                SimpleDateFormat df = DateFormats.dateTimeFormat();
                JSONObject requestObject = new JSONObject(data);
                TowDateTravelWithTimeFragment.DateRange dateRange  = new TowDateTravelWithTimeFragment.DateRange();
                // optString gives an empty string for a missing key, which makes parse throw and
                // sends control to the default range.
                dateRange.departure = df.parse(requestObject.optString("departure")).getTime();
                dateRange.arrival = df.parse(requestObject.optString("arrival")).getTime();
                // As used here, dates holds the voyage start at index 0 and the end at index 1,
                // and may be null.
                Date[] rangeLimit = VoyageQueries.getMainVoyageDetails(false,false,DatabaseHelper.getInstance(getContext())).dates;
                if(rangeLimit!=null){
                    dateRange.minDate = Math.max(dateRange.departure, rangeLimit[0].getTime());
                    dateRange.maxDate = rangeLimit[1].getTime();
                }
                return dateRange;
            }catch (Exception e){
                ErrorLogger.log(e,false);
            }
        }
        Date[] rangeLimit = VoyageQueries.getMainVoyageDetails(false,false,DatabaseHelper.getInstance(getContext())).dates;

        Calendar c = Calendar.getInstance();
        // The default day is today, moved to the voyage start when that is later and today is
        // before the voyage end; for a voyage from the 10th to the 20th seen on the 5th, departure
        // is the 10th at 12:00 and arrival the 10th at 13:00.
        if(rangeLimit!=null && c.getTime().before(rangeLimit[1]))
            c.setTimeInMillis(Math.max(c.getTimeInMillis(),rangeLimit[0].getTime()));

        TowDateTravelWithTimeFragment.DateRange dateRange = new TowDateTravelWithTimeFragment.DateRange();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        dateRange.departure = c.getTime().getTime();
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        dateRange.arrival = c.getTime().getTime();
        if(rangeLimit!=null){
            // minDate is the default departure, so earlier times on that day cannot be picked.
            dateRange.minDate = dateRange.departure;
            dateRange.maxDate = rangeLimit[1].getTime();
        }

        return dateRange;

    }

    /**
     * Place selectable callback
     *
     * @return false
     */
    @Override
    public final boolean isPlaceSelectable(int requestCode) {
        return false;
    }

    /**
     * Callback faisant suite à la demande du {@link AutoCompletePlaceDialog}
     */

    @Override
    public final void onPlaceSelected(int requestCode, Place place) {
        // 4437 : adresse de départ
        if (requestCode == 4437) {

            // Departure place: the text goes on departureAddressField and its UTC offset in hours
            // into that field's untagged slot (330 minutes gives 5.5), while LatLng, name and city
            // go on nameField for the save task.
            CharSequence address = place.getAddress();
            if (!StringUtils.isEmpty(address)) {
                departureAddressField.setText(address.toString());
            }

            Integer offset = place.getUtcOffsetMinutes();
            if(offset!=null)
                departureAddressField.setTag(offset/60d);

            // This untagged nameField tag is the location that updateContinueState requires before
            // save can be enabled.
            nameField.setTag(place.getLatLng());
            String tmp = place.getName();
            if(!StringUtils.isEmpty(tmp))
                nameField.setTag(R.string.place_name, tmp);

            tmp = PlaceUtils.getCity(place);
            if(!StringUtils.isEmpty(tmp))
                nameField.setTag(R.string.place_city, tmp);


        // 4537 : adresse d'arrivée
        } else if (requestCode == 4537) {

            // Arrival place: the same data is kept on arrivalAddressField, with the offset under
            // the utc_offset key because the untagged slot holds the LatLng.
            CharSequence address = place.getAddress();
            if (!StringUtils.isEmpty(address)) {
                arrivalAddressField.setText(address.toString());
            }

            Integer offset = place.getUtcOffsetMinutes();
            if(offset!=null)
                arrivalAddressField.setTag(R.string.utc_offset,offset/60d);

            String tmp = place.getName();
            if(!StringUtils.isEmpty(tmp))
                arrivalAddressField.setTag(R.string.place_name, tmp);

            tmp = PlaceUtils.getCity(place);
            if(!StringUtils.isEmpty(tmp))
                arrivalAddressField.setTag(R.string.place_city, tmp);

            // updateContinueState requires this tag to accept an arrival.
            arrivalAddressField.setTag(place.getLatLng());
        } else {
            // Unknown request codes change nothing and skip the state refresh.
            return;
        }

        updateContinueState();
    }

    /**
     * Affiche un message si le nom est vide lorsque l'utilisateur passe au champ suivant.
     */
    boolean handleNameEditorAction(int actionId) {
        boolean handled;
        // Only the Next IME action with an empty name is handled, by showing a message; other
        // actions return false so default handling continues.
        if (actionId == EditorInfo.IME_ACTION_NEXT && StringUtils.nullToEmpty(nameField.getText()).length() <= 0) {
            handled = true;
            showMessage2(getString(R.string.Please_fill_every_fields));
        } else {
            handled = false;
        }
        return handled;
    }

    void pickArrivalAddress() {
        // 4537 and 4437 are the request codes by which onPlaceSelected tells arrival from
        // departure; the current text and hint seed the dialog.
        AutoCompletePlaceDialog.show(4537, arrivalAddressField.getText().toString(), arrivalAddressField.getHint(), getChildFragmentManager());
    }

    void pickDepartureAddress() {
        AutoCompletePlaceDialog.show(4437, departureAddressField.getText().toString(), departureAddressField.getHint(), getChildFragmentManager());
    }

    void clearArrivalAddress() {
        // Clears every arrival tag and the text, so neither updateContinueState nor the save task
        // sees a previous place.
        arrivalAddressField.setTag(null);
        arrivalAddressField.setTag(R.string.utc_offset, null);
        arrivalAddressField.setTag(R.string.place_name, null);
        arrivalAddressField.setTag(R.string.place_city, null);
        if (arrivalAddressField.editText != null) {
            arrivalAddressField.editText.setText("");
        }
        updateContinueState();
    }

    void clearDepartureAddress() {
        // Only the departure offset tag is cleared here; the location, name and city tags on
        // nameField are left as they are.
        departureAddressField.setTag(null);
        updateContinueState();
    }

    /**
     * Cache les champs d'arrivée lorsque l'arrivée est identique au départ.
     */
    static void hideArrivalContainer(View arrivalContainer, boolean sameAsPickUp) {
        // GONE removes the arrival block from the layout when the arrival is the same as the
        // pick-up.
        arrivalContainer.setVisibility(sameAsPickUp ? View.GONE : View.VISIBLE);
    }

    void toggleSameAsPickUp() {
        // Flips the switch, which notifies the change listener registered in onViewCreated.
        sameAsPickUpSwitch.setChecked(!sameAsPickUpSwitch.isChecked());
    }


    /**
     * Class de base permettant de notifier à un activity contenant une form fragment que le formulaire
     * s'est bien déroulé.
     */
    public interface FormActionListener {
        /**
         * 保存成功后调用。
         */
        void onTransportSaved();

        /**
         * Called after a successful delete, on the activity if it implements this interface, else
         * on the parent fragment.
         */
        void onTransportDeleted();

        void onFormReset();
    }
    /**
     * pre-remplissage de form depuis les données passées en argument
     */
    @Override
    public final void onDateFragmentReady() {

        // Prefill runs as a BackgroundTask: compute parses KY_DATA into a JSONObject or null, and
        // onResult fills the widgets unless the activity is gone. In both cases the name watcher
        // is attached last, so the prefill's setText calls do not trigger updateContinueState.
        TaskRunner.execute(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                if(getArguments()!=null){
                    String data = getRequestData();
                    return !StringUtils.isEmpty(data) ? new JSONObject(data) : null;

                }
                return null;
            }

            @Override
            public void onResult(Object result)
            {
                JSONObject request = (JSONObject) result;
                if(!isActivityGone()){
                    //
                    //加载表单（加载数据）
                    //
                    if(request==null){
                        nameField.addTextWatcher(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                updateContinueState();
                            }
                        });

                        return;
                    }

                    nameField.setText(StringUtils.normalize(request.optString("airline_company")));

                    nameField.setTag(R.string.place_name,StringUtils.normalize(request.optString("departure_airport")));
                    nameField.setTag(R.string.place_city,StringUtils.normalize(request.optString("departure_city")));

                    // Both coordinates must be present to restore the location tag; without it
                    // updateContinueState keeps save disabled until a departure place is picked.
                    if(request.has("departure_lat") && request.has("departure_lng")){
                        LatLng latLng = new LatLng(request.optDouble("departure_lat"),request.optDouble("departure_lng"));
                        nameField.setTag(latLng);
                    }

                    if("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType))
                        transportNumberField.setText(StringUtils.normalize(request.optString("transport_number")));

                    // The stored request carries traveler data under user_infos, with the class
                    // under transport_class, unlike the travelers_details body that
                    // SaveTransportTask sends.
                    JSONObject userInfos = request.optJSONObject("user_infos");
                    if(userInfos!=null){
                        confirmationField.setText(StringUtils.normalize(userInfos.optString("reservation_reference")));
                        seatNumberField.setText(StringUtils.normalize(userInfos.optString("seat_number")));
                        classField.setText(StringUtils.normalize(userInfos.optString("transport_class")));
                    }else{
                        confirmationField.setText("");
                        seatNumberField.setText("");
                        classField.setText("");
                    }

                    arrivalAddressField.setText(StringUtils.normalize(request.optString("arrival_address")));
                    departureAddressField.setText(StringUtils.normalize(request.optString("departure_address")));

                    // has and the null check skip missing keys; a JSON null passes them and is
                    // stored as the default 0.
                    if(request.has("departure_utc_offset") && request.opt("departure_utc_offset")!=null){
                        departureAddressField.setTag(request.optDouble("departure_utc_offset", 0.));
                    }

                    if(request.has("arrival_utc_offset") && request.opt("arrival_utc_offset")!=null){
                        arrivalAddressField.setTag(R.string.utc_offset,request.optDouble("arrival_utc_offset", 0.));
                    }

                    arrivalAddressField.setTag(R.string.place_name,StringUtils.normalize(request.optString("arrival_airport")));
                    arrivalAddressField.setTag(R.string.place_city, StringUtils.normalize(request.optString("arrival_city")));

                    if(request.has("arrival_lat") && request.has("arrival_lng")){
                        LatLng latLng = new LatLng(request.optDouble("arrival_lat"),request.optDouble("arrival_lng"));
                        arrivalAddressField.setTag(latLng);
                    }


                    if("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)){
                        // The switch is checked only when both arrival keys exist and the arrival
                        // address and airport equal the departure ones ignoring case; for example,
                        // address "Main St" on both sides with the same airport checks it.
                        boolean sameLeg = request.has("arrival_address") && request.has("arrival_airport");
                        sameLeg &= request.optString("arrival_address").equalsIgnoreCase(request.optString("departure_address"))
                                && request.optString("arrival_airport").equalsIgnoreCase(request.optString("departure_airport"));
                        sameAsPickUpSwitch.setChecked(sameLeg);
                    }

                    noteField.setText(StringUtils.normalize(request.optString("comments")));

                    carTypeField.setText(StringUtils.normalize(request.optString("transport_craft")));

                    // One refresh runs after all fields and tags are set, before the watcher is
                    // attached.
                    updateContinueState();
                    nameField.addTextWatcher(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            updateContinueState();
                        }
                    });

                }
            }
        });

    }
}
