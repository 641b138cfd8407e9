/*
 * Runs the flight schedule lookup behind the search button as a WaitingButton task. canStart
 * checks that an airline code is set and the device is online, and onStart locks both inputs.
 * execute downloads the schedule for the chosen airline, flight number and date into an
 * ApiResponse. onResult routes that response to a flight dialog or an error message, then unlocks
 * the inputs. All state is read from and written to the owning FlightSearchFragment.
 */
package com.velbevik.view.fragment.flight;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.Downloader;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Calendar;

final class FlightScheduleButtonCallback implements WaitingButton.WaitingTask<ApiResponse<JSONObject>>
{
    /**
     * Owning fragment; every step reads its views and tags.
     */
    final FlightSearchFragment fragment;

    FlightScheduleButtonCallback(FlightSearchFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean canStart()
    {
        // Either code is enough; the flight number is not checked here.
        if (StringUtils.isEmpty(fragment.getIataCode()) && StringUtils.isEmpty(fragment.getIcaoCode()))
        {
            fragment.airlineEditText.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }
        // Assumes the host activity is a BaseMtripActivity; the cast throws otherwise.
        return ((BaseMtripActivity) fragment.getActivity()).ensureConnected(
            R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public void onStart()
    {
        // Locked until the finally block in onResult re-enables them, so the query cannot change
        // mid-request.
        fragment.airlineEditText.setEnabled(false);
        fragment.flightNumberEditText.setEnabled(false);
    }

    @Override
    public ApiResponse<JSONObject> execute()
    {
        final ApiResponse<JSONObject> response = new ApiResponse<>();
        try
        {
            final Calendar cal = Calendar.getInstance();
            // The date field's tag holds the selected day in epoch millis.
            cal.setTimeInMillis((Long) fragment.dateText.getTag());
            final String iataCode = fragment.getIataCode();
            String responseJs;
            final String sk = ToastUtils.getApiKey(R.string.FDSKJFDS_sk,
                R.string.FDSKJFDS_em, R.string.FDSKJFDS_ss, fragment.getContext());
            final String em = ToastUtils.getApiKey(R.string.TEGGG_sk,
                R.string.TEGGG_em, R.string.TEGGG_ss, fragment.getContext());
            // IATA is preferred. The ICAO branch runs only when no IATA code is stored, and it
            // sets codeType to match.
            if (StringUtils.isEmpty(iataCode))
            {
                // Calendar.MONTH is zero-based, hence the +1: a March date gives month segment 3
                // in the departing/year/month/day path.
                responseJs = Downloader.download(
                    ApiEndpoints.flightSchedulesUrl + "/flex/schedules/rest/v1/json/flight/" +
                        fragment.getIcaoCode() + "/" + fragment.getFlightNumber() +
                        "/departing/" + cal.get(Calendar.YEAR) + "/" +
                        (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) +
                        "?appId=" + sk + "&appKey=" + em +
                        "&utc=false&codeType=icao&extendedOptions=languageCode:" +
                        ((BaseMtripActivity) fragment.getActivity()).getSessionHelper().locale.getLanguage() +
                        ",useInlinedReferences", fragment.getContext());
            }
            else
            {
                responseJs = Downloader.download(
                    ApiEndpoints.flightSchedulesUrl + "/flex/schedules/rest/v1/json/flight/" +
                        iataCode + "/" + fragment.getFlightNumber() +
                        "/departing/" + cal.get(Calendar.YEAR) + "/" +
                        (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) +
                        "?appId=" + sk + "&appKey=" + em +
                        "&utc=false&codeType=iata&extendedOptions=languageCode:" +
                        ((BaseMtripActivity) fragment.getActivity()).getSessionHelper().locale.getLanguage() +
                        ",useInlinedReferences", fragment.getContext());
            }

            // An empty body counts as no result.
            JSONObject result = (StringUtils.isEmpty(responseJs) ? null : new JSONObject(responseJs));
            if (result == null)
            {
                response.code = HttpURLConnection.HTTP_NOT_FOUND;
            }
            else if (result.has("error"))
            {
                // An API error body carries its own status: its object becomes data and
                // httpStatusCode becomes the code, which is 0 if that field is absent.
                final JSONObject errorJs = result.optJSONObject("error");
                response.data = errorJs;
                response.code = errorJs.optInt("httpStatusCode");
                return response;
            }
            response.data = result;
            response.code = HttpURLConnection.HTTP_OK;
        }
        catch (final Exception e)
        {
            // Any failure in building, downloading or parsing is reported as -500 and logged.
            response.code = -500;
            ErrorLogger.log(e, true);
        }
        return response;
    }

    @Override
    public boolean onResult(final ApiResponse<JSONObject> response)
    {
        // Nothing, including re-enabling the inputs, runs once the activity is gone.
        if (fragment.isActivityGone())
            return false;
        try
        {
            if (response.isSuccess() && response.data != null)
            {
                final JSONObject json = response.data;
                final JSONArray list = json.optJSONArray("scheduledFlights");
                int size = list.length();
                // More than one scheduled flight opens an ImageCallBack dialog with the whole
                // response JSON. Exactly one goes to onErrorMessage, which shows it in
                // FlightDialog. None asks the user to check the flight number and airline.
                if (size > 1)
                {
                    ImageCallBack.newInstance(json.toString())
                        .show(fragment.getChildFragmentManager(), ImageCallBack.class.toString());
                }
                else if (size == 1)
                {
                    fragment.onErrorMessage(list.optJSONObject(0).toString());
                }
                else
                {
                    ((BaseMtripActivity) fragment.getActivity()).showDialogWithTitle(R.string.Cannot_find_flight,
                        R.string.Please_verify_your_flight_number_and_airline_information);
                }
            }
            else if (response.code == HttpURLConnection.HTTP_BAD_REQUEST && response.data != null && !StringUtils.isEmpty(response.data.toString()))
            {
                // A 400 with an error body shows the API's own errorMessage text.
                final FragmentActivity activity = (FragmentActivity) ((BaseMtripActivity) fragment.getActivity());
                Navigator.showMessage(response.data.optString("errorMessage"), activity);
            }
            else
            {
                // Every other outcome shows the generic connection message with a contact address
                // filled into its placeholder.
                final String emailAddress = "info@guidepublisher.example";
                final FragmentActivity activity = (FragmentActivity) ((BaseMtripActivity) fragment.getActivity());
                Navigator.showMessage(fragment.getString(
                    R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, emailAddress), activity);
            }
        }
        catch (Exception e)
        {
            // Same message as the generic branch, plus logging of the exception.
            final String emailAddress = "info@guidepublisher.example";
            final FragmentActivity activity = (FragmentActivity) ((BaseMtripActivity) fragment.getActivity());
            Navigator.showMessage(fragment.getString(
                R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, emailAddress), activity);
            ErrorLogger.log(e, false);
        }
        finally
        {
            // onDestroyView nulls these fields, so the view can be gone while the activity is not.
            if (fragment.airlineEditText != null)
                fragment.airlineEditText.setEnabled(true);
            if (fragment.flightNumberEditText != null)
                fragment.flightNumberEditText.setEnabled(true);
        }
        return false;
    }

}
